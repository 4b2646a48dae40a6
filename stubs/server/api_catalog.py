"""The clinic's catalogue and timetable: specialities, services and prices, workers, branches per
speciality, free cells computed from the weekly plan relative to today, FAQ, feedback categories,
EMR types."""
import datetime

from store import need, now, parse_date

ONLINE = 2  # reception kind: 1 in the clinic, 2 online, 0 either


def kind_ok(service, kind):
    return kind == 0 or bool(service["remote"]) == (kind == ONLINE)


def worker_ok(st, w, branch=0, speciality=0, kind=0, services=()):
    return ((branch == 0 or branch in w["branches"]) and (speciality == 0 or speciality in w["specialities"])
            and (kind != ONLINE or w["remote"]) and all(s in w["services"] for s in services)
            and any(kind_ok(st.find("services", s), kind) for s in w["services"]))


def service_json(s):
    return {"id": s["id"], "doct_id": s["speciality"], "serv_grp_id": s["group"], "name": s["name"], "code": s["code"],
            "description": s["description"], "duration": s["duration"], "deadline": "", "price": s["price"], "nds": 0,
            "serv_type_id": s["type"], "day_to_prepare": s["prepareDays"],
            "message_to_prepare": s["prepare"] or None}  # null: nothing to prepare (the app shows a preparation dialog for any text)


def services_for(st, speciality=0, worker=0, kind=0, branch=0, service_kind=0):
    out = []
    for s in st.seed["services"]:
        spec = st.find("specialities", s["speciality"])
        if ((speciality and s["speciality"] != speciality) or not kind_ok(s, kind)
                or (service_kind and spec["serviceKind"] != service_kind)):
            continue
        performers = [w for w in st.seed["workers"] if s["id"] in w["services"]]
        if worker:
            performers = [w for w in performers if w["id"] == worker]
        if any(branch == 0 or branch in w["branches"] for w in performers):
            out.append(s)
    return out


def speciality_json(st, spec, services=None):
    return {"id": spec["id"], "name": spec["name"], "recordWithoutTime": spec["recordWithoutTime"],
            "serviceKind": spec["serviceKind"], "service": [service_json(s) for s in services or []]}


def specialities_for(st, branch=0, kind=0, service_kind=0):
    out = []
    for spec in st.seed["specialities"]:
        services = services_for(st, spec["id"], kind=kind, branch=branch, service_kind=service_kind)
        if services and any(worker_ok(st, w, branch, spec["id"], kind) for w in st.seed["workers"]):
            out.append(speciality_json(st, spec, services))
    return out


def fio(w):
    return "%s %s %s" % (w["surname"], w["name"], w["patronimic"])


def worker_short(st, w):
    """A worker as the booking screens' WorkerReceptionRecordModel."""
    return {"id": w["id"], "name": fio(w), "photo": "", "desc": w["description"], "specialization": w["specialization"],
            "qualification": w["qualification"], "services": "\n".join(st.find("services", s)["name"] for s in w["services"]),
            "onlyPrepaid": w["prepaidOnly"], "workWith": w["workWith"], "workWithAdult": w["adult"],
            "workWithPediatrician": w["child"], "workWithPediatricianFrom": w["childFrom"],
            "workWithPediatricianTo": w["childTo"], "DOCT_IDs": w["specialities"]}


def worker_full(st, w):
    """A worker as the doctors list's WorkerDataModel."""
    return {"id": w["id"], "medorgId": st.clinic["id"], "workerId": w["id"], "surname": w["surname"], "name": w["name"],
            "patronimic": w["patronimic"], "photo": "", "branchIDs": w["branches"], "description": w["description"],
            "doctors": [speciality_json(st, st.find("specialities", d)) for d in w["specialities"]],
            "services": "\n".join(st.find("services", s)["name"] for s in w["services"]),
            "specialization": w["specialization"], "qualification": w["qualification"], "workWith": w["workWith"],
            "recordPrepaidOnly": w["prepaidOnly"], "workWithAdult": w["adult"], "workWithPediatrician": w["child"],
            "workWithPediatricianFrom": w["childFrom"], "workWithPediatricianTo": w["childTo"]}


# --- timetable ---

def busy_cells(st):
    """(worker, date, start) of every cell taken by a record that is still in force."""
    taken = set()
    for r in st.records.values():
        if r["internetRecordState"] == 1:
            for start in r["cells"]:
                taken.add((r["workerId"], r["date"], start))
    return taken


def schedule(st, worker, branch=0, speciality=0, date_from=None, date_to=None):
    """The worker's days in [date_from, date_to] (within today .. today + horizonDays) from the weekly
    plan, each with its cells; a cell is free unless booked or already begun."""
    today = now().date()
    first = max(date_from or today, today)
    last = min(date_to or today + datetime.timedelta(days=st.seed["horizonDays"]),
               today + datetime.timedelta(days=st.seed["horizonDays"]))
    taken, days, step = busy_cells(st), [], datetime.timedelta(minutes=worker["duration"])
    spec = speciality or worker["specialities"][0]
    day = first
    while day <= last:
        for n, plan in enumerate(st.seed["plan"]):
            if plan["worker"] != worker["id"] or day.isoweekday() not in plan["weekdays"] or (branch and plan["branch"] != branch):
                continue
            start = datetime.datetime.combine(day, datetime.time.fromisoformat(plan["from"]))
            end = datetime.datetime.combine(day, datetime.time.fromisoformat(plan["to"]))
            cells = []
            while start + step <= end:
                hhmm = start.strftime("%H:%M")
                cells.append({"date": day.isoformat(), "time_start": hhmm, "time_end": (start + step).strftime("%H:%M"),
                              "free": start > now() and (worker["id"], day.isoformat(), hhmm) not in taken,
                              "branch_id": plan["branch"]})
                start += step
            days.append({"worker_id": worker["id"], "sched_id": n + 1, "medorg_id": st.clinic["id"], "branch_id": plan["branch"],
                         "doctor_id": spec, "time_begin": plan["from"], "time_end": plan["to"], "date": day.isoformat(),
                         "cells": cells})
        day += datetime.timedelta(days=1)
    return days


def cells_answer(st, b, services):
    st.check_clinic(b.get("medorg_id"))
    worker = st.find("workers", need(b, "worker_id")[0])
    kind = b.get("reception_kind") or 0
    if not worker_ok(st, worker, b.get("branch_id") or 0, b.get("doctor_id") or 0, kind, services):
        return {"message": "Врач не ведёт приём с выбранными условиями", "success": False, "workers": []}
    days = schedule(st, worker, b.get("branch_id") or 0, b.get("doctor_id") or 0,
                    parse_date(b.get("date_start")), parse_date(b.get("date_end")))
    return {"message": "", "success": True,
            "workers": [{"work_id": worker["id"], "work_surname": worker["surname"], "work_name": worker["name"],
                         "work_patronimic": worker["patronimic"], "reception_duration": worker["duration"], "schedule": days}]}


def first_free_days(st, branch, speciality, worker_id, kind, services=()):
    """Per worker, the first day with a free cell in each branch, earliest first."""
    out = []
    for w in st.seed["workers"]:
        if (worker_id and w["id"] != worker_id) or not worker_ok(st, w, branch, speciality, kind, services):
            continue
        firsts = {}
        for day in schedule(st, w, branch, speciality):
            if any(c["free"] for c in day["cells"]) and day["branch_id"] not in firsts:
                firsts[day["branch_id"]] = day["date"]
        days = sorted(({"FreeDay": d, "Branch_ID": b} for b, d in firsts.items()), key=lambda x: x["FreeDay"])
        out.append({"Work_ID": w["id"], "WorkingDayList": days})
    return {"WorkerWorkingDaysList": out}


# --- endpoints ---

def service_kinds(ctx):
    ctx.state.check_clinic(ctx.params["medorg"])
    return [{"id": k["id"], "name": k["name"], "description": k["description"], "processType": str(k["processType"])}
            for k in ctx.state.seed["serviceKinds"]]


def all_services(ctx):
    ctx.state.check_clinic(ctx.params["medorg"])
    return [service_json(s) for s in ctx.state.seed["services"]]


def services(ctx):
    ctx.state.check_clinic(ctx.params["medorg"])
    return [service_json(s) for s in services_for(ctx.state, int(ctx.params["doct"]), ctx.q("WORK_ID"), ctx.q("RECEPTION_KIND"),
                                                  ctx.q("BRANCH_ID"), ctx.q("SERVICE_KIND"))]


def specialities(ctx):
    ctx.state.check_clinic(ctx.params["medorg"])
    return specialities_for(ctx.state, int(ctx.params["branch"]), ctx.q("RECEPTION_KIND"), ctx.q("SERVICE_KIND"))


def specialities_info(ctx):
    st = ctx.state
    st.check_clinic(ctx.body.get("medorgId"))
    ids = ctx.body.get("doctorIds") or []
    return {"doctors": [speciality_json(st, s, services_for(st, s["id"])) for s in st.seed["specialities"] if s["id"] in ids]}


def branches_for_speciality(ctx):
    st = ctx.state
    st.check_clinic(ctx.params["medorg"])
    spec, kind = int(ctx.params["doct"]), ctx.q("RECEPTION_KIND")
    out = []
    for n, b in enumerate(st.seed["branches"]):
        if any(worker_ok(st, w, b["id"], spec, kind) for w in st.seed["workers"]):
            out.append({"id": b["id"], "main": n == 0, "name": b["name"], "address": b["address"], "town": b["town"],
                        "phone": b["phone"]})
    return out


def workers_in_branch(ctx):
    st = ctx.state
    st.check_clinic(ctx.params["medorg"])
    branch, spec, kind = int(ctx.params["branch"]), int(ctx.params["doct"]), ctx.q("RECEPTION_KIND")
    return [worker_short(st, w) for w in st.seed["workers"] if worker_ok(st, w, branch, spec, kind)]


def workers_for_services(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    return [worker_short(st, w) for w in st.seed["workers"]
            if worker_ok(st, w, b.get("branchId") or 0, b.get("doctId") or 0, b.get("receptionKind") or 0, b.get("services") or [])]


def worker(ctx):
    ctx.state.check_clinic(ctx.params["medorg"])
    return worker_short(ctx.state, ctx.state.find("workers", ctx.params["work"]))


def workers(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    return {"workers": [worker_full(st, w) for w in st.seed["workers"] if worker_ok(st, w, b.get("branchId") or 0)]}


def worker_cells(ctx):
    return cells_answer(ctx.state, ctx.body, [])


def worker_cells_for_services(ctx):
    return cells_answer(ctx.state, ctx.body, ctx.body.get("services") or [])


def first_free_day(ctx):
    p, st = ctx.params, ctx.state
    st.check_clinic(p["medorg"])
    return first_free_days(st, int(p["branch"]), int(p["doct"]), int(p["work"]), ctx.q("RECEPTION_KIND"))


def first_free_day_for_services(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medOrgId"))
    return first_free_days(st, b.get("branchId") or 0, b.get("doctId") or 0, b.get("workId") or 0,
                           b.get("receptionKind") or 0, b.get("services") or [])


def faq(ctx):
    ctx.state.check_clinic(ctx.params["medorg"])
    return {"categories": sorted(ctx.state.seed["faq"], key=lambda c: c["order"])}


def feedback_categories(ctx):
    ctx.state.check_clinic(ctx.params["medorg"])
    return ctx.state.seed["feedbackCategories"]


def emr_types(ctx):
    return ctx.state.seed["emrTypes"]


ROUTES = [
    ("GET", "/api/Web/serviceKind/{medorg}", "public", service_kinds),
    ("GET", "/api/Web/allService/{medorg}", "public", all_services),
    ("GET", "/api/Web/allService/{medorg}/{doct}", "public", services),
    ("GET", "/api/Web/allSpecForBranch/{medorg}/{branch}", "public", specialities),
    ("POST", "/api/Web/getSpecialities", "public", specialities_info),
    ("GET", "/api/Web/clinic/{medorg}/{doct}", "public", branches_for_speciality),
    ("GET", "/api/Web/allmedicdesc/{medorg}/{branch}/{doct}", "public", workers_in_branch),
    ("POST", "/api/Web/allMedicForServicesDesc", "public", workers_for_services),
    ("GET", "/api/Web/medic/{medorg}/{work}", "public", worker),
    ("POST", "/api/Mobile/Workers", "public", workers),
    ("POST", "/api/Web/WorkerCells", "public", worker_cells),
    ("POST", "/api/Web/WorkerCellsForServices", "public", worker_cells_for_services),
    ("GET", "/api/Web/firstFreeDaysAllMedicByWorkers/{medorg}/{branch}/{doct}/{work}", "public", first_free_day),
    ("POST", "/api/Web/firstFreeDaysAllMedicByWorkersForServices", "public", first_free_day_for_services),
    ("GET", "/api/faq/get/{medorg}", "public", faq),
    ("GET", "/api/feedback/Categories/{medorg}", "public", feedback_categories),
    ("GET", "/api/Web/medicalCardServiceType", "public", emr_types),
]
