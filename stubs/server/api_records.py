"""Reception records: basket, booking (a booked cell is no longer free), confirmation, the clinic's
approval, visits that pass into history with a report, cancellation and document signing as long
operations, orders with a payment page on this server, reviews, EMR and transfer data, action checks."""
import base64
import datetime
import hashlib
import html
import urllib.parse

import api_catalog
from pdf import make_pdf
from store import HttpError, Reply, full_name, iso, need, new_guid, now, parse_date, print_form

UNCONFIRMED_TTL = datetime.timedelta(minutes=15)
STATE_ACTIVE, STATE_CANCELLED = 1, 3
PERSON, DMS = 1, 3  # payment types


# --- prices ---

def promo_percent(st, service_id):
    """Discount of a running promotion on this service (recordObjectType 3), in percent."""
    today = now().date()
    return max([p.get("servicePercent", 0) for p in st.seed["promotions"]
                if p["recordObjectType"] == 3 and p["recordObjectId"] == str(service_id)
                and st.promotion_dates(p)[0] <= today <= st.promotion_dates(p)[1]] or [0])


def priced(st, lines):
    """[(service, count)] -> (sum, discounted sum, rows); the card discount or a promotion's, the larger."""
    total = discounted = 0.0
    rows = []
    for n, (s, count) in enumerate(lines):
        line = s["price"] * count
        percent = max(st.clinic["discount"], promo_percent(st, s["id"]))
        total += line
        discounted += round(line * (100 - percent) / 100, 2)
        rows.append({"medicalCardServTypeId": s["emrType"], "servId": s["id"], "servCode": s["code"], "servName": s["name"],
                     "number": n + 1, "count": count, "cost": s["price"]})
    return round(total, 2), round(discounted, 2), rows


def basket_lines(st, worker, kind, services):
    if not services:
        if st.seed["options"]["AllowRecordWithoutServices"] != "true":
            raise HttpError(400, "Не выбраны услуги")
        return []
    lines = []
    for item in services:
        s = st.find("services", item["servId"])
        if s["id"] not in worker["services"] or not api_catalog.kind_ok(s, kind):
            raise HttpError(400, "Услуга «%s» недоступна у выбранного врача" % s["name"])
        lines.append((s, int(item.get("count") or 1)))
    return lines


def prepare_basket(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    st.patient(ctx, b.get("barcode"))
    worker = st.find("workers", need(b, "workerId")[0])
    kind = api_catalog.ONLINE if b.get("remote") else 1
    total, discounted, rows = priced(st, basket_lines(st, worker, kind, b.get("services")))
    return {"sum": total, "sumDiscount": discounted,
            "services": [{"servId": r["servId"], "count": r["count"], "price": r["cost"]} for r in rows]}


# --- records ---

def record_start(r):
    first = r["cells"][0] if r["cells"] else "00:00"
    return datetime.datetime.combine(datetime.date.fromisoformat(r["date"]), datetime.time.fromisoformat(first))


def record_end(r):
    return record_start(r) + datetime.timedelta(minutes=r["duration"] if r["cells"] else 24 * 60)


def record_json(st, r):
    w, spec, br = st.find("workers", r["workerId"]), st.find("specialities", r["doctorId"]), st.find("branches", r["branchId"])
    order = st.orders.get(r["order"]) if r["order"] else None
    visited = r["docId"] is not None
    return {"medorgId": st.clinic["id"], "medorgName": st.clinic["name"], "branchId": br["id"], "branchName": br["name"],
            "branchAddress": br["address"], "workerId": w["id"], "workerName": api_catalog.fio(w), "doctorId": spec["id"],
            "doctorName": spec["name"], "internetRecordType": 2 if r["remote"] else 1,
            "internetRecordState": r["internetRecordState"], "date": r["date"], "time": iso(record_start(r)),
            "timeString": r["timeString"], "duration": r["duration"],
            "conferenceUrl": r["conference"], "conferenceUrlDirect": r["conference"],
            "conferenceType": "trueconf" if r["conference"] else None, "paymentStatus": r["paid"] > 0, "remote": r["remote"],
            "documentName": r["rows"][0]["servName"] if visited and r["rows"] else ("Приём" if visited else None),
            "documentType": 1 if visited else None, "documentNumber": r["docId"], "docId": r["docId"],
            "documentSum": r["sum"] if visited else None, "documentSumDiscount": r["sumDiscount"] if visited else None,
            "documentPaySum": r["paid"] if visited else None, "hazMedicalData": bool(r["report"]),
            "medicalDataCount": 1 if r["report"] else 0, "internetEntryGUID": r["guid"], "recRecId": r["recRecId"],
            "internetEntryId": r["idr"], "sum": r["sum"], "sumDiscount": r["sumDiscount"], "services": r["rows"],
            "review": r["review"], "order": order_json(order) if order else None,
            "paymentState": 1 if r["paymentType"] == DMS else (3 if r["paid"] > 0 else 2),
            "processOfCancellation": r["cancelling"]}


def new_record(st, patient, worker, speciality, branch, day, cells, remote, lines, payment_type):
    total, discounted, rows = priced(st, lines)
    guid = new_guid()
    r = {"guid": guid, "idr": st.next_id("idr", 1000), "barcode": patient["barcode"], "branchId": branch, "workerId": worker["id"],
         "doctorId": speciality, "date": day.isoformat(), "cells": [c[0] for c in cells],
         "timeString": "%s-%s" % (cells[0][0], cells[-1][1]) if cells else "-", "duration": len(cells) * worker["duration"],
         "remote": remote, "rows": rows, "sum": total, "sumDiscount": discounted, "paymentType": payment_type, "paid": 0.0,
         "internetRecordState": STATE_ACTIVE, "confirmed": False, "approved": None, "created": now(), "cancelling": False,
         "reminded": False, "remindWithin": datetime.timedelta(days=1), "review": None, "order": None, "docId": None, "recRecId": None, "report": None, "signed": [],
         "conference": st.clinic["conferenceUrl"] + guid[:8] if remote else None}
    st.records[guid] = r
    return r


def add_history(st, patient):
    """The visits on file for a new card (seed "history"), with their reports."""
    for h in st.seed["history"]:
        worker = st.find("workers", h["worker"])
        day = now().date() - datetime.timedelta(days=h["daysAgo"])
        start = datetime.time.fromisoformat(next(p["from"] for p in st.seed["plan"] if p["worker"] == worker["id"]))
        end = (datetime.datetime.combine(day, start) + datetime.timedelta(minutes=worker["duration"])).strftime("%H:%M")
        lines = [(st.find("services", s), 1) for s in h["services"]]
        r = new_record(st, patient, worker, worker["specialities"][0], h["branch"], day, [(start.strftime("%H:%M"), end)],
                       False, lines, PERSON)
        r.update(confirmed=True, approved=r["created"], paid=r["sumDiscount"])
        visit(st, r, h["conclusion"])


def visit(st, r, conclusion=None):
    """The visit took place: a document number and the doctor's report."""
    r["docId"] = st.next_id("doc", 5000)
    r["recRecId"] = r["recRecId"] or st.next_id("recrec", 7000)
    w, p = st.find("workers", r["workerId"]), st.patients[r["barcode"]]
    services = ", ".join(row["servName"] for row in r["rows"]) or "приём"
    conclusion = conclusion or "Приём проведён. Оказаны услуги: %s. Рекомендации выданы на приёме." % services
    r["report"] = {"guid": new_guid(), "name": "Заключение: %s" % services, "fileName": "zakluchenie-%d.pdf" % r["docId"],
                   "paragraphs": ["Пациент: %s, карта %s" % (full_name(p), p["barcode"]),
                                  "Дата приёма: %s %s" % (parse_date(r["date"]).strftime("%d.%m.%Y"), r["timeString"]),
                                  "Врач: %s, %s" % (api_catalog.fio(w), st.find("specialities", r["doctorId"])["name"]),
                                  "Услуги: %s" % services, "Заключение: %s" % conclusion]}


def tick(st):
    """The clinic's side of time: unconfirmed records lapse, confirmed ones are approved after the
    action delay, a reminder goes out the day before (or as the booking asked), and a visit whose time has passed is done."""
    t = now()
    for r in st.records.values():
        if r["internetRecordState"] != STATE_ACTIVE or r["docId"] is not None or r["cancelling"]:
            continue
        if not r["confirmed"]:
            if t - r["created"] > UNCONFIRMED_TTL:
                r["internetRecordState"] = STATE_CANCELLED
            continue
        if r["approved"] is None and t - r["confirmedAt"] >= st.action_delay:
            r["approved"], r["recRecId"] = t, st.next_id("recrec", 7000)
        start = record_start(r)
        if r["approved"] and not r["reminded"] and start - t < r["remindWithin"] and start > t:
            r["reminded"] = True
            st.add_message(r["barcode"], "Напоминание о приёме", "Вы записаны на приём %s в %s, %s. Подтвердите, пожалуйста, визит."
                           % (parse_date(r["date"]).strftime("%d.%m.%Y"), r["timeString"], st.find("branches", r["branchId"])["address"]),
                           type=1, objectType=104, objectId=r["guid"], days=2)
        if r["approved"] and record_end(r) <= t:
            visit(st, r)
            st.add_message(r["barcode"], "Оцените приём", "Как прошёл ваш приём %s? Оцените, пожалуйста, работу врача."
                           % parse_date(r["date"]).strftime("%d.%m.%Y"), type=1, objectType=103, objectId=str(r["docId"]))


def own_record(ctx, guid):
    st = ctx.state
    tick(st)
    r = st.records.get(guid or "")
    if r is None or (r["internetRecordState"] == STATE_CANCELLED and not r["confirmed"]):
        raise HttpError(404, "Запись не найдена")
    st.patient(ctx, r["barcode"])
    return r


def create_record(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("MEDORG_ID"))
    patient = st.patient(ctx, b.get("clientCardNumber"))
    tick(st)

    def refuse(code, message):
        return {"idr": 0, "guid": "", "errorMessage": message, "errorCode": code, "success": False}

    try:
        worker = st.find("workers", b.get("WORK_ID") or 0)
        spec = st.find("specialities", b.get("DOCT_ID") or 0)
        day = parse_date(b.get("Date"))
        kind = api_catalog.ONLINE if b.get("remote") else 1
        lines = basket_lines(st, worker, kind, b.get("services") or [])
    except HttpError as e:
        return refuse(10, e.message)
    branch = b.get("BRA_ID") or 0
    if not api_catalog.worker_ok(st, worker, branch, spec["id"], kind, [s["id"] for s, _ in lines]):
        return refuse(10, "Врач не ведёт приём в выбранном филиале")
    if worker["prepaidOnly"] and (b.get("paymentType") or PERSON) != PERSON:
        return refuse(10, "Запись к этому врачу возможна только с предоплатой")
    if b.get("paymentType") == DMS and not dms_ok(st, patient["barcode"], day.isoformat()):
        return refuse(10, "Нет действующего полиса ДМС на дату приёма")
    days = api_catalog.schedule(st, worker, branch, spec["id"], day, day)
    if not days:
        return refuse(10, "Врач не принимает в этот день")
    wanted = [tuple(x.strip() for x in part.split("-")) for part in (b.get("timeInterval") or "").split(";") if part.strip()]
    if not wanted and not spec["recordWithoutTime"]:
        return refuse(10, "Не выбрано время приёма")
    cells = {c["time_start"]: c for d in days for c in d["cells"]}
    for start, _ in wanted:
        if start not in cells:
            return refuse(10, "Время %s не входит в расписание врача" % start)
        if not cells[start]["free"]:
            return refuse(1, "Время %s уже занято. Выберите другое время." % start)
    wanted.sort()
    r = new_record(st, patient, worker, spec["id"], branch or days[0]["branch_id"], day,
                   [(s, cells[s]["time_end"]) for s, _ in wanted], bool(b.get("remote")), lines, b.get("paymentType") or PERSON)
    r["parent"] = b.get("parentCardNumber")
    # a test's booking may ask for the reminder earlier than the day before (README: X-Remind-Within-Hours)
    if ctx.handler.headers.get("X-Remind-Within-Hours"):
        r["remindWithin"] = datetime.timedelta(hours=float(ctx.handler.headers["X-Remind-Within-Hours"]))
    return {"idr": r["idr"], "guid": r["guid"], "errorMessage": None, "errorCode": 0, "success": True}


def dms_ok(st, barcode, day):
    """An approved DMS policy of this card covers the day."""
    return any(x["barcode"] == barcode and (not x["beginDate"] or x["beginDate"] <= day) and (not x["endDate"] or day <= x["endDate"])
               for x in st.policies.values())


def confirm(st, r, payment_type):
    r.update(confirmed=True, confirmedAt=now(), paymentType=payment_type)
    st.add_message(r["barcode"], "Запись на приём", "Вы записаны на приём: %s, %s %s, %s." % (
        st.find("specialities", r["doctorId"])["name"], parse_date(r["date"]).strftime("%d.%m.%Y"), r["timeString"],
        st.find("branches", r["branchId"])["address"]), type=1, objectType=1, objectId=r["guid"])


def confirm_record(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    tick(st)
    r = st.records.get(b.get("recordGUID") or "")
    if r is None or r["internetRecordState"] != STATE_ACTIVE:
        return {"errorMessage": "Запись не найдена или истекло время на подтверждение", "errorCode": 1, "success": False}
    st.patient(ctx, r["barcode"])
    if b.get("paymentType") == DMS and not dms_ok(st, r["barcode"], r["date"]):
        return {"errorMessage": "Нет действующего полиса ДМС на дату приёма", "errorCode": 10, "success": False}
    if not r["confirmed"]:
        confirm(st, r, b.get("paymentType") or PERSON)
    return {"errorMessage": None, "errorCode": 0, "success": True}


def confirm_record_by_idr(ctx):
    st = ctx.state
    st.check_clinic(ctx.params["medorg"])
    tick(st)
    r = next((r for r in st.records.values() if r["idr"] == int(ctx.params["idr"])), None)
    if r is None or r["internetRecordState"] != STATE_ACTIVE:
        raise HttpError(404, "Запись не найдена")
    if not r["confirmed"]:
        confirm(st, r, r["paymentType"])
    return "Запись подтверждена"


def user_records(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    patient = st.patient(ctx, b.get("barcode"))
    tick(st)
    groups = {"waiting": [], "approved": [], "history": []}
    mine = [r for r in st.records.values() if r["barcode"] == patient["barcode"] and r["confirmed"]
            and (not b.get("branchId") or r["branchId"] == b["branchId"])]
    for r in sorted(mine, key=record_start):
        if r["internetRecordState"] != STATE_ACTIVE or r["docId"] is not None:
            groups["history"].append(record_json(st, r))
        else:
            groups["approved" if r["approved"] else "waiting"].append(record_json(st, r))
    groups["history"].reverse()
    return groups


def one_record(ctx):
    ctx.state.check_clinic(ctx.body.get("medorgId"))
    return record_json(ctx.state, own_record(ctx, ctx.body.get("guid")))


def record_by_document(ctx):
    st = ctx.state
    st.check_clinic(ctx.body.get("medorgId"))
    tick(st)
    r = next((r for r in st.records.values() if r["docId"] == ctx.body.get("docId")), None)
    return record_json(st, own_record(ctx, r and r["guid"]))


def cancel_record(ctx):
    """Starts the cancellation; the clinic refuses it within DenyCancelReceptionRecordHourCount hours of
    an approved visit. Done, the cells are free again."""
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    r = own_record(ctx, b.get("recordGUID"))
    if r["docId"] is not None or r["internetRecordState"] != STATE_ACTIVE:
        raise HttpError(400, "Запись нельзя отменить")
    r["cancelling"] = True
    hours = int(st.seed["options"]["DenyCancelReceptionRecordHourCount"])

    def complete():
        r["cancelling"] = False
        if r["approved"] and record_start(r) - now() < datetime.timedelta(hours=hours):
            return {"guid": r["guid"], "error": "До приёма осталось меньше %d ч." % hours, "success": False}
        r["internetRecordState"] = STATE_CANCELLED
        text = "Запись на %s %s отменена." % (parse_date(r["date"]).strftime("%d.%m.%Y"), r["timeString"])
        if r["paid"] > 0:
            text += " Оплата %.2f ₽ будет возвращена на карту." % r["paid"]
        st.add_message(r["barcode"], "Отмена записи", text, type=1, objectType=1, objectId=r["guid"])
        return {"guid": r["guid"], "error": None, "success": True}

    return st.start_action(6, r["barcode"], ctx.phone, complete)


def set_review(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    r = own_record(ctx, b.get("recordGUID"))
    if r["docId"] is None:
        raise HttpError(400, "Оценить можно только состоявшийся приём")
    rating = b.get("rating")
    if rating is not None and not 1 <= int(rating) <= 5:
        raise HttpError(400, "Оценка должна быть от 1 до 5")
    r["review"] = {"date": iso(now()), "rating": rating, "review": b.get("review")}
    return Reply(200)


def user_confirm_record(ctx):
    """The patient's answer to the visit reminder: 11 agree, 12 disagree (the record is cancelled),
    14 asks for an operator."""
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    r = own_record(ctx, b.get("recordGUID"))
    answer = str(b.get("confirmationState"))
    r["patientAnswer"] = {"state": answer, "comment": b.get("comment"), "date": iso(now())}
    if answer == "12" and r["internetRecordState"] == STATE_ACTIVE and r["docId"] is None:
        r["internetRecordState"] = STATE_CANCELLED
        st.add_message(r["barcode"], "Отмена записи", "Запись на %s %s отменена по вашему ответу." % (
            parse_date(r["date"]).strftime("%d.%m.%Y"), r["timeString"]), type=1, objectType=1, objectId=r["guid"])
    elif answer == "14":
        st.add_message(r["barcode"], "Запись на приём", "Оператор клиники свяжется с вами в рабочее время.", type=1)
    return Reply(200)


# --- orders and the payment page ---

def order_json(o):
    return {"orderNumber": o["number"], "orderSberNumber": o["bankNumber"], "paymentUrl": o["url"], "paymentStatus": o["paid"],
            "orderDate": o["date"], "orderSum": o["sum"], "services": o["rows"]}


def identity_text(doc):
    if not doc:
        return "не указан"
    return "%s %s %s от %s" % (doc.get("docTypeName") or "", doc.get("serial") or "", doc.get("number") or "",
                               parse_date(doc.get("date")).strftime("%d.%m.%Y"))


def order_for(ctx, r, person, legal, identity, form_type, return_link):
    st = ctx.state
    if r["paid"] > 0:
        raise HttpError(400, "Запись уже оплачена")
    if r["paymentType"] == DMS:
        raise HttpError(400, "Приём оплачивается по полису ДМС")
    if r["internetRecordState"] != STATE_ACTIVE or not r["confirmed"]:
        raise HttpError(400, "Запись отменена или не подтверждена")
    if form_type == 2 and not identity:
        raise HttpError(400, "Для договора нужен документ, удостоверяющий личность")
    o = st.orders.get(r["order"]) if r["order"] else None
    if o is None:
        number = "%d-%d" % (now().year, st.next_id("order", 100))
        o = {"number": number, "bankNumber": new_guid(), "record": r["guid"], "date": now().date().isoformat(),
             "sum": r["sumDiscount"], "rows": r["rows"], "paid": False, "url": "%s/payment/%s" % (ctx.base_url(), number)}
        st.orders[number] = o
        r["order"] = number
    o["returnLink"] = return_link
    fio = " ".join(x for x in (person["surname"], person["name"], person.get("patronimic")) if x)
    born = parse_date(person["bornDate"]).strftime("%d.%m.%Y")
    legal_text = (", законный представитель: %s %s %s" % (legal["surname"], legal["name"], legal.get("patronimic") or "")) if legal else ""
    rows = "".join("<p>%s — %g × %.2f ₽</p>" % (html.escape(x["servName"]), x["count"], x["cost"]) for x in r["rows"])
    visit_text = "%s %s, %s" % (parse_date(r["date"]).strftime("%d.%m.%Y"), r["timeString"], st.find("specialities", r["doctorId"])["name"])
    doc = print_form(st, "receipt", {"number": o["number"], "fio": fio, "birthdate": born, "legal": legal_text,
                                     "visit": visit_text, "sum": "%.2f" % o["sum"]}, {"rows": rows})
    if form_type == 2:
        contract = print_form(st, "contract", {"fio": fio, "birthdate": born, "document": identity_text(identity), "legal": legal_text})
        doc = {"title": doc["title"] + " и " + contract["title"][0].lower() + contract["title"][1:],
               "content": doc["content"] + contract["content"]}
    return {"internetEntryGUID": r["guid"], "order": order_json(o), "document": doc}


def create_reception_order(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    need(b, "surname", "name", "bornDate", "recordGUID")
    r = own_record(ctx, b["recordGUID"])
    return order_for(ctx, r, b, b.get("legalPerson"), b.get("identityDocument"), b.get("printFormType") or 1, b.get("returnLink"))


def create_web_order(ctx):
    """Anonymous: the person named must be the record's patient."""
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    need(b, "surname", "name", "bornDate", "idr")
    tick(st)
    r = next((r for r in st.records.values() if r["idr"] == b["idr"]), None)
    if r is None:
        raise HttpError(404, "Запись не найдена")
    p = st.patients[r["barcode"]]
    if (p["surname"].lower(), p["name"].lower(), p["birthdate"]) != (b["surname"].strip().lower(), b["name"].strip().lower(),
                                                                     parse_date(b["bornDate"]).isoformat()):
        raise HttpError(403, "Данные пациента не совпадают с записью")
    return order_for(ctx, r, b, b.get("legalPerson"), b.get("identityDocument"), b.get("printFormType") or 1, b.get("returnLink"))


PAGE = """<!DOCTYPE html><html lang="ru"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>%s</title></head><body style="font-family:sans-serif;max-width:30em;margin:1em auto">%s</body></html>"""


def luhn_ok(number):
    digits = [int(c) for c in number]
    total = sum(digits[-1::-2]) + sum(sum(divmod(2 * d, 10)) for d in digits[-2::-2])
    return len(digits) >= 13 and total % 10 == 0


def payment_page(ctx, error=""):
    o = ctx.state.orders.get(ctx.params["number"])
    if o is None:
        return Reply(404, PAGE % ("Счёт не найден", "<p>Счёт не найден.</p>"), "text/html; charset=utf-8")
    if o["paid"]:
        return Reply(200, PAGE % ("Счёт оплачен", "<p>Счёт № %s уже оплачен.</p>" % o["number"]), "text/html; charset=utf-8")
    rows = "".join("<li>%s — %.2f ₽</li>" % (html.escape(x["servName"]), x["cost"] * x["count"]) for x in o["rows"])
    body = ("<h3>Оплата счёта № %s</h3><ul>%s</ul><p><b>К оплате: %.2f ₽</b></p>%s"
            "<form method=\"post\"><p>Номер карты<br><input name=\"card\" inputmode=\"numeric\" autocomplete=\"cc-number\"></p>"
            "<p>Срок действия (ММ/ГГ)<br><input name=\"expiry\"></p><p>CVC<br><input name=\"cvc\" inputmode=\"numeric\"></p>"
            "<p><button type=\"submit\">Оплатить</button></p></form>"
            % (o["number"], rows, o["sum"], "<p style=\"color:#c00\">%s</p>" % error if error else ""))
    return Reply(200, PAGE % ("Оплата", body), "text/html; charset=utf-8")


def pay(ctx):
    """The card form: a valid card pays the order and the browser goes to the order's return link, or
    else to the success address the app's payment screen watches for."""
    st, b = ctx.state, ctx.body
    o = st.orders.get(ctx.params["number"])
    if o is None or o["paid"]:
        return payment_page(ctx)
    card = "".join(c for c in b.get("card", "") if c.isdigit())
    month, _, year = (b.get("expiry") or "").partition("/")
    expiry_ok = month.isdigit() and year.isdigit() and 1 <= int(month) <= 12 and (2000 + int(year), int(month)) >= (now().year, now().month)
    if not luhn_ok(card) or not expiry_ok or not (b.get("cvc") or "").isdigit():
        return payment_page(ctx, "Проверьте данные карты")
    r = st.records[o["record"]]
    o["paid"], o["card"] = True, "*" + card[-4:]
    r["paid"] = o["sum"]
    p = st.patients[r["barcode"]]
    p["bonus"] += int(o["sum"] * st.clinic["bonusPercent"] / 100)
    st.add_message(r["barcode"], "Оплата", "Счёт № %s на %.2f ₽ оплачен." % (o["number"], o["sum"]), type=1, objectType=1, objectId=r["guid"])
    st.log("PAID order %s %.2f card %s" % (o["number"], o["sum"], o["card"]))
    back = o["returnLink"] or "/sberredirect/success?orderNumber=" + urllib.parse.quote(o["number"])
    return Reply(303, b"", headers={"Location": back})


def payment_success(ctx):
    number = ctx.query.get("ordernumber", "")
    o = ctx.state.orders.get(number)
    text = "Счёт № %s оплачен. Вернитесь в приложение." % html.escape(number) if o and o["paid"] else "Оплата не найдена."
    return Reply(200, PAGE % ("Оплата", "<p>%s</p>" % text), "text/html; charset=utf-8")


# --- documents: signing, reports, transfer data ---

def document(st, barcode, name, file_name, paragraphs):
    """A PDF kept for GetTransferData; the EDocumentItem that names it."""
    data = base64.b64encode(make_pdf(name, paragraphs)).decode()
    guid = new_guid()
    st.transfer[guid] = {"barcode": barcode, "data": data}
    return {"guid": guid, "name": name, "fileName": file_name, "data": data, "hash": hashlib.md5(data.encode()).hexdigest()}


def signing_code_ok(st, phone, code):
    entry = st.signed_codes.get(phone)
    return bool(entry) and entry["code"] == code and entry["expires"] > now()


def sign_reception_document(ctx):
    """requestType 1 signs the record's documents with the code confirmed by SMS; 2 asks for the
    documents signed before."""
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    r = own_record(ctx, b.get("recordGUID"))
    phone, sign = ctx.phone, b.get("requestType") == 1
    code_ok = signing_code_ok(st, phone, b.get("code"))

    def complete():
        if sign and not code_ok:
            return {"guid": r["guid"], "success": False, "error": "Неверный код подтверждения", "signedEDocuments": []}
        if sign and not r["signed"]:
            p = st.patients[r["barcode"]]
            who = full_name(p)
            signer = st.patients.get(b.get("parentBarcode") or "", p)
            stamp = "Подписано простой электронной подписью: %s, телефон +7%s, %s" % (
                full_name(signer), phone, now().strftime("%d.%m.%Y %H:%M"))
            r["signed"] = [document(st, r["barcode"], "Информированное добровольное согласие на медицинское вмешательство",
                                    "ids-%d.pdf" % r["idr"],
                                    ["Пациент: %s, дата рождения %s" % (who, parse_date(p["birthdate"]).strftime("%d.%m.%Y")),
                                     "Приём %s %s: %s" % (parse_date(r["date"]).strftime("%d.%m.%Y"), r["timeString"],
                                                          ", ".join(x["servName"] for x in r["rows"])),
                                     "Мне разъяснены цели, методы, возможные последствия медицинского вмешательства. "
                                     "Я даю согласие на проведение указанных услуг.", stamp])]
            st.add_message(r["barcode"], "Документы подписаны", "Документы по приёму %s подписаны." %
                           parse_date(r["date"]).strftime("%d.%m.%Y"), type=1)
        if not r["signed"]:
            return {"guid": r["guid"], "success": False, "error": "Документы по приёму не подписаны", "signedEDocuments": []}
        return {"guid": r["guid"], "success": True, "error": None, "signedEDocuments": r["signed"]}

    return st.start_action(14, r["barcode"], phone, complete)


def medical_data(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    r = own_record(ctx, b.get("recordGUID"))

    def complete():
        if not r["report"]:
            return {"guid": r["guid"], "success": False, "error": "По этому приёму нет медицинских данных", "items": []}
        rep = r["report"]
        if rep["guid"] not in st.transfer:
            st.transfer[rep["guid"]] = {"barcode": r["barcode"],
                                        "data": base64.b64encode(make_pdf(rep["name"], rep["paragraphs"])).decode()}
        data = st.transfer[rep["guid"]]["data"]
        return {"guid": r["guid"], "success": True, "error": None,
                "items": [{"data": None, "hash": hashlib.md5(data.encode()).hexdigest(), "name": rep["name"],
                           "fileName": rep["fileName"], "guid": rep["guid"]}]}

    return st.start_action(8, r["barcode"], ctx.phone, complete)


def transfer_data(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    item = st.transfer.get(b.get("dataGUID") or "")
    if item is None:
        raise HttpError(404, "Данные не найдены")
    p = st.patient(ctx, item["barcode"])
    return {"barcode": p["barcode"], "data": item["data"], "dataGUID": b["dataGUID"]}


def check_actions(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    phone = ctx.user()
    tick(st)
    guids = b.get("GUIDs")
    if guids is None:
        guids = [g for g, a in st.actions.items() if a["phone"] == phone and a["barcode"] == b.get("barcode")]
    done, missing = [], []
    for guid in guids:
        try:
            result = st.action_result(guid, phone)
        except KeyError:
            missing.append(guid)
            continue
        if result:
            done.append(result)
    return {"ClinicId": st.clinic["id"], "Actions": done, "NotFoundedActions": missing}


def check_action(ctx):
    ctx.body["GUIDs"] = [ctx.body.get("GUID")]
    return check_actions(ctx)


ROUTES = [
    ("POST", "/api/reception/PrepareInternetEntryBasket", "user", prepare_basket),
    ("POST", "/api/Web/createRecordMobile", "user", create_record),
    ("POST", "/api/Web/confirmRecordMobile", "user", confirm_record),
    ("GET", "/api/Web/confirmationMobile/{medorg}/{idr}", "public", confirm_record_by_idr),
    ("POST", "/api/reception/UserRecords", "user", user_records),
    ("POST", "/api/reception/ReceptionRecord", "user", one_record),
    ("POST", "/api/reception/ReceptionRecordByDocument", "user", record_by_document),
    ("POST", "/api/reception/CancelRecord", "user", cancel_record),
    ("POST", "/api/reception/SetReview", "user", set_review),
    ("POST", "/api/reception/ConfirmRecord", "user", user_confirm_record),
    ("POST", "/api/reception/CreateOrder", "user", create_reception_order),
    ("POST", "/api/Web/CreateOrder", "none", create_web_order),
    ("GET", "/payment/{number}", "none", payment_page),
    ("POST", "/payment/{number}", "none", pay),
    ("GET", "/sberredirect/success", "none", payment_success),
    ("POST", "/api/reception/SignReceptionDocument", "user", sign_reception_document),
    ("POST", "/api/reception/GetMedicalData", "user", medical_data),
    ("POST", "/api/reception/GetTransferData", "user", transfer_data),
    ("POST", "/api/action/CheckActionsForMobile", "user", check_actions),
    ("POST", "/api/action/CheckActionForMobile", "user", check_action),
]
