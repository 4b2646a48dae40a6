"""The patient's profile and mail: client card, identity document, DMS policies, the service
contract and its signing, notifications, feedback problems with their chat, promotions, app data."""
import base64
import datetime
import re
import struct
import zlib

import api_records
from store import HttpError, Reply, full_name, iso, need, now, parse_date, print_form


def patient_of(ctx):
    ctx.state.check_clinic(ctx.body.get("medorgId"))
    return ctx.state.patient(ctx, ctx.body.get("barcode"))


# --- client card, identity, DMS, contract ---

def card_info(ctx):
    p, st = patient_of(ctx), ctx.state
    return {"medorgId": st.clinic["id"], "barcode": p["barcode"], "phone": p["phone"], "discount": st.clinic["discount"],
            "bonusPoints": p["bonus"], "useBonusPoints": st.clinic["bonusPercent"] > 0, "contractSigned": p["contractSigned"]}


def snils_ok(snils):
    digits = re.sub(r"\D", "", snils)
    if len(digits) != 11:
        return False
    total = sum(int(d) * (9 - i) for i, d in enumerate(digits[:9]))
    check = total % 101 if total > 101 else (0 if total in (100, 101) else total)
    return check % 100 == int(digits[9:])


DOC_FORMATS = {21: (r"\d{4}", r"\d{6}"), 22: (r"\d{2}", r"\d{7}"), 3: (r"[IVXLC]+-[А-ЯЁ]{2}", r"\d{6}")}


def send_identity(ctx):
    """The clinic checks the document's serial and number format and the SNILS checksum."""
    b, st = ctx.body, ctx.state
    p = patient_of(ctx)
    doc = b.get("identityDocument") or {}
    need(doc, "docType", "number", "date")
    parse_date(doc["date"])
    snils = b.get("snils")

    def complete():
        fmt = DOC_FORMATS.get(doc["docType"])
        if fmt and not (re.fullmatch(fmt[0], (doc.get("serial") or "").replace(" ", "")) and re.fullmatch(fmt[1], doc["number"])):
            return {"barcode": p["barcode"], "success": False, "error": "Серия или номер документа указаны неверно",
                    "errorCode": "IdentityNumberMismatch"}
        if snils and not snils_ok(snils):
            return {"barcode": p["barcode"], "success": False, "error": "Неверный СНИЛС", "errorCode": "SnilsMismatch"}
        p["identity"], p["snils"] = doc, snils
        return {"barcode": p["barcode"], "success": True, "error": "", "errorCode": "None"}

    return st.start_action(18, p["barcode"], ctx.phone, complete)


def insurance_organizations(ctx):
    ctx.state.check_clinic(ctx.body.get("medorgId"))
    return {"medorgId": ctx.state.clinic["id"], "insuranceOrganizations": ctx.state.seed["insuranceOrganizations"]}


def policy_json(st, pol):
    return {"id": pol["id"], "insuranceOrganization": st.find("insuranceOrganizations", pol["insOrgId"]), "number": pol["number"],
            "beginDate": pol["beginDate"], "endDate": pol["endDate"]}


def dms_policies(ctx):
    p, st = patient_of(ctx), ctx.state
    return {"medorgId": st.clinic["id"], "barcode": p["barcode"], "phone": p["phone"],
            "dmsPolicies": [policy_json(st, x) for x in st.policies.values() if x["barcode"] == p["barcode"]]}


def has_active_policy(ctx):
    p, st = patient_of(ctx), ctx.state
    day = parse_date(need(ctx.body, "date")[0]).isoformat()
    return {"medorgId": st.clinic["id"], "barcode": p["barcode"], "phone": p["phone"],
            "hazActiveDMSPolicy": api_records.dms_ok(st, p["barcode"], day)}


def send_policy(ctx):
    """The clinic's operator checks the policy: a known insurer, a number of 6-20 letters and digits,
    dates in order and not expired. The same insurer and number update the policy on file."""
    b, st = ctx.body, ctx.state
    p = patient_of(ctx)
    ins_id, number = need(b, "insOrgId", "number")
    begin = parse_date(b["beginDate"]).isoformat() if b.get("beginDate") else None
    end = parse_date(b["endDate"]).isoformat() if b.get("endDate") else None

    def complete():
        out = {"barcode": p["barcode"], "id": 0, "insOrgId": ins_id, "number": number, "beginDate": begin, "endDate": end,
               "success": False, "error": None, "errorCode": 0}
        if not any(o["id"] == ins_id for o in st.seed["insuranceOrganizations"]):
            return dict(out, errorCode=1)
        if not re.fullmatch(r"[0-9A-Za-zА-Яа-я\-]{6,20}", number.strip()):
            return dict(out, errorCode=2, error="Номер полиса не найден у страховой компании")
        if (begin and end and begin > end) or (end and end < now().date().isoformat()):
            return dict(out, errorCode=2, error="Срок действия полиса истёк или указан неверно")
        pol = next((x for x in st.policies.values() if x["barcode"] == p["barcode"] and x["insOrgId"] == ins_id
                    and x["number"] == number.strip()), None)
        if pol is None:
            pol = {"id": st.next_id("policy"), "barcode": p["barcode"], "insOrgId": ins_id, "number": number.strip()}
            st.policies[pol["id"]] = pol
        pol.update(beginDate=begin, endDate=end, photo=b.get("photo"), photoFileName=b.get("photoFileName"))
        return dict(out, id=pol["id"], success=True)

    return st.start_action(20, p["barcode"], ctx.phone, complete)


def person_text(person):
    return " ".join(x for x in (person.get("surname"), person.get("name"), person.get("patronimic")) if x)


def contract_form(st, person, legal):
    return print_form(st, "contract", {
        "fio": person_text(person), "birthdate": parse_date(person["bornDate"]).strftime("%d.%m.%Y"),
        "document": api_records.identity_text(person.get("identityDocument")),
        "legal": (", законный представитель: %s, документ: %s" % (person_text(legal), api_records.identity_text(legal.get("identityDocument"))))
        if legal else ""})


def person_contract(ctx):
    b, st = ctx.body, ctx.state
    p = patient_of(ctx)
    person = b.get("person") or {}
    need(person, "surname", "name", "bornDate")
    if not person.get("identityDocument"):
        raise HttpError(400, "Для договора нужен документ, удостоверяющий личность")
    p["contract"] = {"person": person, "legal": b.get("legalPerson")}
    return {"medorgId": st.clinic["id"], "document": contract_form(st, person, b.get("legalPerson"))}


def sign_contract(ctx):
    """requestType 1 signs the contract asked for last (PersonContract) with the confirmed SMS code;
    2 asks for the signed copy."""
    b, st = ctx.body, ctx.state
    p = patient_of(ctx)
    phone, sign = ctx.phone, b.get("requestType") == 1
    code_ok = api_records.signing_code_ok(st, phone, b.get("code"))

    def complete():
        if sign:
            if not code_ok:
                return {"success": False, "error": "Неверный код подтверждения", "signedEDocuments": []}
            if not p["contract"]:
                return {"success": False, "error": "Договор не сформирован", "signedEDocuments": []}
            form = contract_form(st, p["contract"]["person"], p["contract"]["legal"])
            text = re.sub(r"<[^>]+>", "\n", form["content"])
            signer = st.patients.get(b.get("parentBarcode") or "", p)
            stamp = "Подписано простой электронной подписью: %s, телефон +7%s, %s" % (
                full_name(signer), phone, now().strftime("%d.%m.%Y %H:%M"))
            paragraphs = [t.strip() for t in text.split("\n") if t.strip() and t.strip() != form["title"]] + [stamp]
            p["contractDocs"] = [api_records.document(st, p["barcode"], form["title"], "dogovor-%s.pdf" % p["barcode"], paragraphs)]
            p["contractSigned"] = True
        if not p["contractSigned"]:
            return {"success": False, "error": "Договор не подписан", "signedEDocuments": []}
        return {"success": True, "error": "", "signedEDocuments": p["contractDocs"]}

    return st.start_action(16, p["barcode"], phone, complete)


# --- notifications ---

def message_json(m):
    return {"id": m["id"], "title": m["title"], "message": m["message"], "readed": m["readed"],
            "\u0441reationDate": iso(m["created"]), "expiryDate": iso(m["created"] + datetime.timedelta(days=m["days"])),
            "objectType": m.get("objectType", 100), "objectId": m.get("objectId", ""), "type": m.get("type", 1),
            "image": None, "imageExists": False, "allowRecord": m.get("allowRecord", False),
            "recordObjectType": m.get("recordObjectType", 0), "recordObjectID": m.get("recordObjectID", 0)}


def live_messages(ctx, p):
    api_records.tick(ctx.state)
    t = now()
    return [m for m in ctx.state.messages.values() if m["barcode"] == p["barcode"] and not m["deleted"]
            and m["created"] + datetime.timedelta(days=m["days"]) > t]


def get_messages(ctx):
    p, b = patient_of(ctx), ctx.body
    return {"messages": [message_json(m) for m in live_messages(ctx, p) if not (b.get("onlyNew") and m["readed"])
                         and b.get("messageType") in (None, 0, m.get("type", 1))]}


def own_message(ctx, p, message_id):
    m = next((m for m in live_messages(ctx, p) if m["id"] == message_id), None)
    if m is None:
        raise HttpError(404, "Сообщение не найдено")
    return m


def get_message(ctx):
    p = patient_of(ctx)
    return message_json(own_message(ctx, p, ctx.body.get("messageId")))


def mark_messages(ctx, field):
    p = patient_of(ctx)
    for message_id in ctx.body.get("messages") or []:
        own_message(ctx, p, message_id)[field] = True
    return Reply(200)


def message_statistics(ctx):
    p = patient_of(ctx)
    m = own_message(ctx, p, ctx.body.get("messageId"))
    key = ("message", m["id"], "booked" if "idr" in ctx.body else "opened")
    ctx.state.statistics[key] = ctx.state.statistics.get(key, 0) + 1
    return Reply(200)


# --- feedback problems ---

STATES = {1: "Зарегистрировано", 2: "В работе"}


def chat(st, problem, text, source, content_type="1"):
    msg = {"messageId": st.next_id("chat"), "message": text, "contentType": str(content_type), "dateTime": iso(now()),
           "source": source, "readed": False}
    problem["messages"].append(msg)
    return msg


def advance(st, problem):
    """The clinic reads a new problem's messages after the action delay, answers and takes it into work."""
    if problem["state"]["stateId"] == 1 and now() - problem["created"] >= st.action_delay:
        for m in problem["messages"]:
            m["readed"] = True
        chat(st, problem, st.seed["feedbackReply"], "1")
        problem["state"] = {"stateId": 2, "stateName": STATES[2], "stateDateTime": iso(now())}


def problem_json(st, problem):
    advance(st, problem)
    return {k: problem[k] for k in ("problemId", "medorgId", "categoryId", "message", "dateTime", "state", "messages")}


def own_problem(ctx, p):
    problem = ctx.state.problems.get(ctx.body.get("problemId"))
    if problem is None or problem["barcode"] != p["barcode"]:
        raise HttpError(404, "Обращение не найдено")
    return problem


def create_problem(ctx):
    b, st = ctx.body, ctx.state
    p = patient_of(ctx)
    category, text = need(b, "categoryId", "message")
    st.find("feedbackCategories", category)
    pid = st.next_id("problem")
    st.problems[pid] = {"problemId": pid, "medorgId": st.clinic["id"], "barcode": p["barcode"], "categoryId": category,
                        "message": text, "dateTime": iso(now()), "created": now(), "messages": [],
                        "state": {"stateId": 1, "stateName": STATES[1], "stateDateTime": iso(now())}}
    return {"problemId": pid}


def add_problem_message(ctx):
    b, st = ctx.body, ctx.state
    problem = own_problem(ctx, patient_of(ctx))
    text = need(b, "message")[0]
    return {"problemId": problem["problemId"], "message": chat(st, problem, text, "2", b.get("contentType") or "1")}


def short_problem(st, problem):
    full = problem_json(st, problem)
    unread = sum(1 for m in full["messages"] if not m["readed"] and m["source"] == "1")
    return {"medorgId": full["medorgId"], "problemId": full["problemId"], "categoryId": full["categoryId"],
            "message": full["message"], "dateTime": full["dateTime"], "state": full["state"],
            "messagesCount": len(full["messages"]), "unreadedMessagesCount": unread,
            "lastMessageDateTime": full["messages"][-1]["dateTime"] if full["messages"] else None}


def problems_info(ctx):
    p, st = patient_of(ctx), ctx.state
    return {"problems": [short_problem(st, x) for x in st.problems.values() if x["barcode"] == p["barcode"]]}


def problems_list(ctx):
    p, st = patient_of(ctx), ctx.state
    return {"problems": [problem_json(st, x) for x in st.problems.values() if x["barcode"] == p["barcode"]]}


def get_problem(ctx):
    return problem_json(ctx.state, own_problem(ctx, patient_of(ctx)))


def problem_message(ctx):
    p, st = patient_of(ctx), ctx.state
    for problem in st.problems.values():
        if problem["barcode"] == p["barcode"]:
            advance(st, problem)
            for m in problem["messages"]:
                if m["messageId"] == ctx.body.get("problemMessageId"):
                    return m
    raise HttpError(404, "Сообщение не найдено")


def mark_problem_message(ctx):
    problem_message(ctx)["readed"] = True
    return Reply(200)


# --- promotions ---

PALETTE = [(0x2E, 0x7D, 0x32), (0x15, 0x65, 0xC0), (0xEF, 0x6C, 0x00), (0x6A, 0x1B, 0x9A)]


def picture(n, w, h):
    """A plain one-colour PNG (base64) standing in for the clinic's artwork; the colour follows n."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\x00" + bytes(PALETTE[n % len(PALETTE)]) * w) * h
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    return base64.b64encode(png).decode()


def promotion_json(st, pr, with_items=True, banner=False):
    """The list leaves the banner out: the app asks GetPromotion for it, and GetPromotionContentItem
    for each item's picture."""
    start, end = st.promotion_dates(pr)
    items = [dict(i, hazImage=True, image=None) for i in pr["items"]] if with_items else []
    return {"id": pr["id"], "type": str(pr["type"]), "contentType": str(pr["contentType"]), "location": str(pr["location"]),
            "bannerText": pr["bannerText"], "hazBannerImage": True, "bannerImage": picture(pr["id"], 240, 240) if banner else None,
            "link": pr["link"],
            "allowRecord": pr["allowRecord"], "recordObjectType": str(pr["recordObjectType"]), "recordObjectId": pr["recordObjectId"],
            "creationDate": iso(datetime.datetime.combine(start, datetime.time())), "startDate": iso(datetime.datetime.combine(start, datetime.time())),
            "expiryDate": iso(datetime.datetime.combine(end, datetime.time(23, 59, 59))), "Items": items}


def running(st):
    today = now().date()
    return [pr for pr in st.seed["promotions"] if st.promotion_dates(pr)[0] <= today <= st.promotion_dates(pr)[1]]


def reader(ctx):
    """Promotions are for everyone signed in; a card, if named, must be the caller's."""
    ctx.state.check_clinic(ctx.body.get("medorgId"))
    ctx.user()
    if ctx.body.get("barcode"):
        ctx.state.patient(ctx, ctx.body["barcode"])


def promotions(ctx):
    b, st = ctx.body, ctx.state
    reader(ctx)
    kind, place = str(b.get("promotionType") or "0"), str(b.get("location") or "0")
    return {"promotions": [promotion_json(st, pr) for pr in running(st)
                           if kind in ("0", str(pr["type"])) and place in ("0", str(pr["location"]))]}


def own_promotion(ctx):
    reader(ctx)
    pr = next((x for x in running(ctx.state) if x["id"] == ctx.body.get("promoId")), None)
    if pr is None:
        raise HttpError(404, "Акция не найдена или завершена")
    return pr


def promotion(ctx):
    return promotion_json(ctx.state, own_promotion(ctx), banner=True)


def promotion_item(ctx):
    reader(ctx)
    for pr in running(ctx.state):
        for item in pr["items"]:
            if item["itemId"] == ctx.body.get("promoContId"):
                return dict(item, hazImage=True, image=picture(item["itemId"], 360, 640))
    raise HttpError(404, "Материал акции не найден")


def promotion_statistics(event):
    def count(ctx):
        pr = own_promotion(ctx)
        key = ("promotion", pr["id"], event)
        ctx.state.statistics[key] = ctx.state.statistics.get(key, 0) + 1
        return Reply(200)
    return count


# --- app data (the reminder dialog's chat log) ---

def add_app_data(ctx):
    b, st = ctx.body, ctx.state
    p = patient_of(ctx)
    uid, kind = need(b, "uid", "type")
    st.app_data[(p["barcode"], uid, kind)] = b.get("content") or ""
    return Reply(200)


def get_app_data(ctx):
    b, st = ctx.body, ctx.state
    p = patient_of(ctx)
    uid, kind = need(b, "uid", "type")
    if (p["barcode"], uid, kind) not in st.app_data:
        raise HttpError(404, "Данные не найдены")
    return {"uid": uid, "type": kind, "content": st.app_data[(p["barcode"], uid, kind)]}


ROUTES = [
    ("POST", "/api/ClientProfile/ClientCardInfo", "user", card_info),
    ("POST", "/api/ClientProfile/SendIdentityData", "user", send_identity),
    ("POST", "/api/ClientProfile/GetInsuranceOrganizations", "public", insurance_organizations),
    ("POST", "/api/ClientProfile/GetDMSPolicies", "user", dms_policies),
    ("POST", "/api/ClientProfile/HazActiveDMSPolicy", "user", has_active_policy),
    ("POST", "/api/ClientProfile/SendDMSPolicy", "user", send_policy),
    ("POST", "/api/printForm/PersonContract", "user", person_contract),
    ("POST", "/api/ClientProfile/SignPersonDogovor", "user", sign_contract),
    ("POST", "/api/notification/GetMessages", "user", get_messages),
    ("POST", "/api/notification/GetMessage", "user", get_message),
    ("POST", "/api/notification/MarkMessagesAsReaded", "user", lambda ctx: mark_messages(ctx, "readed")),
    ("POST", "/api/notification/DeleteMessages", "user", lambda ctx: mark_messages(ctx, "deleted")),
    ("POST", "/api/notification/onGoToRecordFromMessage", "user", message_statistics),
    ("POST", "/api/notification/onCreateRecordFromMessage", "user", message_statistics),
    ("POST", "/api/feedback/CreateProblem", "user", create_problem),
    ("POST", "/api/feedback/AddMessageToProblem", "user", add_problem_message),
    ("POST", "/api/feedback/GetProblemsInfo", "user", problems_info),
    ("POST", "/api/feedback/GetProblemsList", "user", problems_list),
    ("POST", "/api/feedback/GetProblem", "user", get_problem),
    ("POST", "/api/feedback/GetMessage", "user", problem_message),
    ("POST", "/api/feedback/MarkMessageAsReaded", "user", mark_problem_message),
    ("POST", "/api/promotion/GetPromotions", "user", promotions),
    ("POST", "/api/promotion/GetPromotion", "user", promotion),
    ("POST", "/api/promotion/GetPromotionContentItem", "user", promotion_item),
    ("POST", "/api/promotion/OnShowPromotion", "user", promotion_statistics("shown")),
    ("POST", "/api/promotion/OnGoToRecordFromPromotion", "user", promotion_statistics("opened")),
    ("POST", "/api/promotion/onCreateRecordFromPromotion", "user", promotion_statistics("booked")),
    ("POST", "/api/system/AddToAppData", "user", add_app_data),
    ("POST", "/api/system/GetFromAppData", "user", get_app_data),
]
