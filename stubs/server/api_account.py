"""Accounts and sign-up: token, phone codes, password reset, account deletion, signing codes, clinic
authorization of a patient, the personal-data agreement, clinic list and options."""
import datetime
import json

import api_records
from store import HttpError, Reply, iso, need, new_guid, now, parse_date, print_form


def token(ctx):
    """Password grant (form fields); username is the phone, or phone@<clinic domain>."""
    b = ctx.body
    if b.get("grant_type") != "password":
        raise HttpError(400, "", {"error": "unsupported_grant_type"})
    phone, _, domain = (b.get("username") or "").partition("@")
    st = ctx.state
    if (domain and domain != st.clinic["domain"]) or not st.check_password(phone, b.get("password") or ""):
        raise HttpError(400, "", {"error": "invalid_grant", "error_description": "Неверный логин или пароль."})
    access, entry = st.issue_token(phone)
    return {"access_token": access, "token_type": "bearer",
            "expires_in": str(int((entry["expires"] - entry["issued"]).total_seconds())),
            "userName": b["username"], "issued": iso(entry["issued"]), "expires": iso(entry["expires"])}


def values(ctx):
    """Answers only for a valid token (the app's token check)."""
    phone = ctx.user()
    return {"userName": phone, "patients": sorted(p["barcode"] for p in ctx.state.patients.values() if p["phone"] == phone)}


def checked_phone(ctx):
    phone, guid = need(ctx.body, "phone", "guid")
    ctx.state.check_clinic(ctx.body.get("medorgId"))
    if not ctx.state.phone_guid_ok(phone, guid):
        raise HttpError(403, "Неверный ключ подтверждения телефона")
    return phone


def phone_confirmation(ctx):
    """Sends a registration code by SMS; the code is not in the answer."""
    phone = checked_phone(ctx)
    if len(phone) != 10 or not phone.isdigit():
        raise HttpError(400, "Неверный номер телефона")
    ctx.state.send_code("register", phone)
    return {"code": None, "phone": phone}


def code_confirmation(ctx):
    """Checks the code (401 when wrong). A phone without an account gets one; its password goes by SMS."""
    b, st = ctx.body, ctx.state
    phone, code = need(b, "phone", "code")
    st.check_clinic(b.get("medorgId"))
    if not st.take_code("register", phone, code):
        raise HttpError(401, "Неверный код подтверждения")
    existed = phone in st.accounts
    if not existed:
        password = st.new_password()
        st.set_password(phone, password)
        st.sms(phone, "password", password)
    return {"medorgId": st.clinic["id"], "code": code, "phone": phone, "accountExist": existed, "password_test": None}


def forgot_password(ctx):
    phone = checked_phone(ctx)
    if phone not in ctx.state.accounts:
        return {"code": None, "success": False}
    ctx.state.send_code("reset", phone)
    return {"code": None, "success": True}


def confirm_forgot_password(ctx):
    """A right code sets a new password (also sent by SMS) and ends the sessions of other devices."""
    b, st = ctx.body, ctx.state
    phone, code = need(b, "phone", "code")
    st.check_clinic(b.get("medorgId"))
    if phone not in st.accounts or not st.take_code("reset", phone, code):
        return {"password": None, "success": False}
    password = st.new_password()
    st.set_password(phone, password)
    st.revoke_tokens(phone)
    st.sms(phone, "password", password)
    return {"password": password, "success": True}


def delete_user(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    phone = ctx.user()
    if b.get("barcode"):
        st.patient(ctx, b["barcode"])
    st.send_code("delete", phone)
    return {"code": None, "success": True}


def confirm_delete_user(ctx):
    """A right code removes the account, its sessions and the patients registered under it."""
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    phone = ctx.user()
    if not st.take_code("delete", phone, b.get("code")):
        raise HttpError(403, "Неверный код подтверждения")
    st.revoke_tokens(phone)
    del st.accounts[phone]
    for barcode in [k for k, p in st.patients.items() if p["phone"] == phone]:
        del st.patients[barcode]
    return Reply(200)


def sign_document_request(ctx):
    phone = checked_phone(ctx)
    if phone != ctx.user():
        raise HttpError(403, "Телефон не совпадает с учётной записью")
    ctx.state.send_code("sign", phone)
    return {"code": None, "validationMode": 1, "success": True}


def sign_document_confirmation(ctx):
    """A right code is kept for the signing calls that follow (contract, reception documents)."""
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    phone = ctx.user()
    code = b.get("code") or ""
    if not st.take_code("sign", phone, code):
        return {"success": False}
    st.signed_codes[phone] = {"code": code, "expires": now() + datetime.timedelta(hours=1)}
    return {"success": True}


# --- clinic authorization of a patient ---

def patient_json(p, request_patient=None):
    """The patient as the app's UserDataModel, keeping the app's own id and role."""
    out = dict(request_patient or {})
    out.update({"Surname": p["surname"], "Name": p["name"], "Patronymic": p["patronymic"], "Birthdate": p["birthdate"],
                "Gender": p["gender"], "Phone": p["phone"], "IsAuthorized": True})
    return out


def new_authorization(ctx):
    """Files the request; the clinic decides it auth-delay seconds later (CheckAuthorization)."""
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("ClinicId"))
    patient = b.get("Patient") or {}
    need(patient, "Surname", "Name", "Birthdate")
    birthdate = parse_date(patient["Birthdate"])
    if birthdate > now().date():
        raise HttpError(400, "Дата рождения не может быть в будущем")
    main_code = patient.get("MainPatientCode") or ""
    phone = patient.get("Phone")
    if main_code and main_code in st.patients:
        phone = phone or st.patients[main_code]["phone"]
    if not phone or phone not in st.accounts:
        raise HttpError(400, "Телефон пациента не зарегистрирован")
    branch_id = b.get("BranchId") or st.seed["branches"][0]["id"]
    st.find("branches", branch_id)
    guid = new_guid()
    st.auth_requests[guid] = {"guid": guid, "phone": phone, "patient": patient, "birthdate": birthdate.isoformat(),
                              "main": main_code, "created": now(), "result": None}
    return {"Patient": patient, "Date": iso(now()), "ActionGUID": guid, "BranchId": branch_id, "Barcode": b.get("Barcode") or ""}


def decide(st, req):
    """The clinic's decision: the same person already on file under another phone is refused;
    otherwise the card on file is reused or a new one issued."""
    p = req["patient"]
    gender = "муж" if (p.get("Gender") or "").strip().lower()[:1] in ("м", "m") else "жен"
    found = st.find_patient(p["Surname"], p["Name"], p.get("Patronymic"), req["birthdate"])
    if found and found["phone"] != req["phone"]:
        return None, "Пациент уже зарегистрирован в клинике с другим номером телефона. Обратитесь в регистратуру."
    if found is None:
        barcode = "%s%06d" % (st.clinic["cardPrefix"], st.next_id("card"))
        found = {"barcode": barcode, "phone": req["phone"], "surname": p["Surname"].strip(), "name": p["Name"].strip(),
                 "patronymic": (p.get("Patronymic") or "").strip(), "birthdate": req["birthdate"], "gender": gender,
                 "main": req["main"] or None, "identity": None, "snils": None, "contractSigned": False,
                 "bonus": 0, "contract": None}
        st.patients[barcode] = found
        api_records.add_history(st, found)
        st.add_message(barcode, "Авторизация", "Вы авторизованы в клинике %s. Номер карты: %s" % (st.clinic["name"], barcode), type=1)
    return found, None


def check_authorization(ctx):
    st = ctx.state
    req = st.auth_requests.get(ctx.body.get("GUID") or "")
    if req is None:
        raise HttpError(404, "Заявка на авторизацию не найдена")
    clinic = {"ClinicId": st.clinic["id"], "Barcode": "", "IsInetReception": st.clinic["isAvailableInetReception"]}
    if now() - req["created"] < st.auth_delay:
        return {"Clinic": clinic, "Patient": req["patient"], "Success": False, "Processed": False, "Message": None}
    if req["result"] is None:
        req["result"] = decide(st, req)
    patient, refusal = req["result"]
    if refusal:
        return {"Clinic": clinic, "Patient": req["patient"], "Success": False, "Processed": True, "Message": refusal}
    clinic["Barcode"] = patient["barcode"]
    return {"Clinic": clinic, "Patient": patient_json(patient, req["patient"]), "Success": True, "Processed": True,
            "Message": None}


# --- documents, options, clinics ---

def sex_word(sex):
    return "мужской" if (sex or "").strip().lower()[:1] in ("м", "m") else "женский"


def personal_agreement(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    surname, name, born = need(b, "surname", "name", "bornDate")
    fio = " ".join(x for x in (surname, name, b.get("patronimic")) if x)
    return {"medorgId": st.clinic["id"],
            "document": print_form(st, "personalAgreement", {"fio": fio, "birthdate": parse_date(born).strftime("%d.%m.%Y"),
                                                             "sex": sex_word(b.get("sex")),
                                                             "address": st.seed["branches"][0]["address"]})}


def get_options(ctx):
    st = ctx.state
    st.check_clinic(ctx.body.get("medorgId"))
    options = []
    for i, (name, value) in enumerate(st.seed["options"].items(), 1):
        if not isinstance(value, str):
            value = json.dumps(value, ensure_ascii=False)
        options.append({"id": i, "clinicId": st.clinic["id"], "name": name, "value": value, "system": True})
    return {"medorgId": st.clinic["id"], "options": options}


def branch_json(st, b, authorized):
    return {"branchId": b["id"], "medorgId": st.clinic["id"], "name": b["name"], "town": b["town"], "address": b["address"],
            "phone": b["phone"], "clinicName": st.clinic["name"], "isAuthorized": authorized, "description": b["description"],
            "email": b["email"], "working_period": b["hours"], "latitude": b["latitude"], "longitude": b["longitude"]}


def authorized(ctx):
    return ctx.phone is not None and any(p["phone"] == ctx.phone for p in ctx.state.patients.values())


def clinics(ctx):
    st = ctx.state
    st.check_clinic(ctx.params["id"])
    c, auth = st.clinic, authorized(ctx)
    return {"clinics": [{"ClinicId": c["id"], "Name": c["name"], "ClinicDescription": c["description"], "LogoString": c["logo"],
                         "CardSring": c["card"], "IsAvailableInetReception": c["isAvailableInetReception"],
                         "IsAuthorized": auth, "Branches": [branch_json(st, b, auth) for b in st.seed["branches"]]}]}


def branches(ctx):
    st = ctx.state
    st.check_clinic(ctx.params["id"])
    return {"branches": [branch_json(st, b, authorized(ctx)) for b in st.seed["branches"]]}


def register_device(ctx):
    b, st = ctx.body, ctx.state
    st.check_clinic(b.get("medorgId"))
    patient = st.patient(ctx, b.get("barcode"))
    push_token = need(b, "token")[0]
    st.devices[push_token] = {"barcode": patient["barcode"], "phone": ctx.phone, "appName": b.get("appName"),
                              "appType": b.get("appType") or "Android"}
    return Reply(200)


ROUTES = [
    ("POST", "/token", "none", token),
    ("GET", "/api/values", "user", values),
    ("POST", "/api/Mobile/PhoneConfirmationSec", "none", phone_confirmation),
    ("POST", "/api/Mobile/CodeConfirmation", "none", code_confirmation),
    ("POST", "/api/mobile/ForgotPasswordSec", "none", forgot_password),
    ("POST", "/api/Mobile/ConfirmForgotPassword", "none", confirm_forgot_password),
    ("POST", "/api/Mobile/DeleteUser", "user", delete_user),
    ("POST", "/api/Mobile/ConfirmDeleteUser", "user", confirm_delete_user),
    ("POST", "/api/mobile/SignDocumentSec", "user", sign_document_request),
    ("POST", "/api/mobile/SignDocumentConfirmation", "user", sign_document_confirmation),
    ("POST", "/api/registration/authorization", "none", new_authorization),
    ("POST", "/api/registration/CheckAuthorization", "none", check_authorization),
    ("POST", "/api/printForm/PersonalAgreement", "none", personal_agreement),
    ("POST", "/api/system/GetOptions", "public", get_options),
    ("POST", "/api/mobile/medorg/{id}", "public", clinics),
    ("POST", "/api/mobile/medorgbranches/{id}", "public", branches),
    ("POST", "/api/system/RegisterDevice", "user", register_device),
]
