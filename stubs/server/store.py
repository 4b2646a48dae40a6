"""State of the clinic server stand-in: the seed catalogue, and in memory the accounts, tokens, codes,
patients, long operations and everything the patients create. One lock guards it all."""
import datetime
import hashlib
import html
import json
import secrets
import string
import threading
import time
import uuid


class HttpError(Exception):
    def __init__(self, status, message, body=None):
        super().__init__(message)
        self.status = status
        self.message = message
        self.body = body


class Reply:
    """A raw answer (HTML, empty body, redirect) instead of JSON."""

    def __init__(self, status=200, body=b"", content_type="text/plain; charset=utf-8", headers=None):
        self.status = status
        self.body = body if isinstance(body, bytes) else body.encode()
        self.content_type = content_type
        self.headers = headers or {}


def now():
    return datetime.datetime.now().replace(microsecond=0)


def iso(dt):
    return dt.strftime("%Y-%m-%dT%H:%M:%S")


def parse_date(text):
    """A date as the app writes it: yyyy-MM-dd (maybe with a time after it) or dd.MM.yyyy."""
    text = (text or "").strip()
    for fmt, size in (("%Y-%m-%d", 10), ("%d.%m.%Y", 10)):
        try:
            return datetime.datetime.strptime(text[:size], fmt).date()
        except ValueError:
            pass
    raise HttpError(400, "Неверный формат даты: %s" % text)


def need(body, *names):
    """The fields a call can't do without; 400 when one is missing or blank."""
    missing = [n for n in names if body.get(n) in (None, "")]
    if missing:
        raise HttpError(400, "Не заданы поля: " + ", ".join(missing))
    return [body[n] for n in names]


def full_name(p):
    return " ".join(x for x in (p["surname"], p["name"], p["patronymic"]) if x)


def new_guid():
    return str(uuid.uuid4())


def print_form(st, name, values, raw=None):
    """A print form of the seed's texts with the values put in (HTML-escaped; raw ones as they are)."""
    doc = st.seed["texts"][name]
    filled = {k: html.escape(str(v)) for k, v in values.items()}
    filled.update(raw or {})
    filled.setdefault("clinic", html.escape(st.clinic["name"]))
    filled.setdefault("date", now().strftime("%d.%m.%Y"))
    return {"title": doc["title"], "content": string.Template(doc["content"]).safe_substitute(filled)}


CODE_TTL = datetime.timedelta(minutes=10)
CODE_TRIES = 5
TOKEN_TTL = datetime.timedelta(days=14)


class State:
    def __init__(self, seed, log_path, auth_delay, action_delay):
        self.seed = seed
        self.clinic = seed["clinic"]
        self.lock = threading.RLock()
        self.log_file = open(log_path, "a", encoding="utf-8", buffering=1)
        self.auth_delay = datetime.timedelta(seconds=auth_delay)
        self.action_delay = datetime.timedelta(seconds=action_delay)
        self.accounts = {}       # phone -> {salt, hash}
        self.tokens = {}         # token -> {phone, expires}
        self.codes = {}          # (purpose, phone) -> {code, expires}
        self.signed_codes = {}   # phone -> {code, expires}: codes confirmed by SignDocumentConfirmation
        self.patients = {}       # barcode -> patient
        self.auth_requests = {}  # action GUID -> authorization request
        self.actions = {}        # action GUID -> long operation
        self.records = {}        # internetEntryGUID -> reception record (with its patient's barcode)
        self.orders = {}         # orderNumber -> order
        self.messages = {}       # id -> notification message
        self.problems = {}       # id -> feedback problem
        self.policies = {}       # id -> DMS policy
        self.app_data = {}       # (barcode, uid, type) -> content
        self.devices = {}        # push token -> {barcode, phone, appName, appType}
        self.transfer = {}       # dataGUID -> {barcode, data (base64)}
        self.counters = {}
        self.statistics = {}     # (what, id, event) -> count: promotion shows, records made from messages
        self.started = now().date()
        self.holds = {}          # path held back -> (path awaited, Event set once that was answered): /stub/hold

    def promotion_dates(self, p):
        """A promotion runs from daysFrom to daysTo days around the day the server started."""
        return (self.started + datetime.timedelta(days=p["daysFrom"]), self.started + datetime.timedelta(days=p["daysTo"]))

    # --- answers held back (/stub/hold) ---
    def hold(self, path, until):
        self.holds[path.lower().rstrip("/")] = (until.lower().rstrip("/"), threading.Event())

    def wait_hold(self, path):
        """Called outside the lock: a held answer waits until the awaited one went out (10 s at most), and a
        second more, so that the app has taken the awaited answer in first. The hold then ends."""
        held = self.holds.get(path.lower().rstrip("/"))
        if held:
            held[1].wait(10)
            time.sleep(1)
            self.holds.pop(path.lower().rstrip("/"), None)

    def answered(self, path):
        for until, event in list(self.holds.values()):
            if until == path.lower().rstrip("/"):
                event.set()

    # --- log and SMS ---
    def log(self, line):
        self.log_file.write("%s %s\n" % (iso(now()), line))

    def sms(self, phone, kind, value):
        """Stand-in for the SMS gateway: the text goes to the log, one line: SMS <phone> <kind> <value>."""
        self.log("SMS %s %s %s" % (phone, kind, value))

    def next_id(self, name, start=1):
        self.counters[name] = self.counters.get(name, start - 1) + 1
        return self.counters[name]

    # --- clinic and catalogue ---
    def check_clinic(self, medorg_id):
        if int(medorg_id or 0) != self.clinic["id"]:
            raise HttpError(404, "Медицинская организация %s не найдена" % medorg_id)

    def find(self, kind, item_id):
        for item in self.seed[kind]:
            if item["id"] == int(item_id):
                return item
        raise HttpError(404, "Не найдено: %s %s" % (kind, item_id))

    def phone_guid_ok(self, phone, guid):
        expected = hashlib.md5((phone + self.clinic["phoneKey"]).encode("utf-8")).hexdigest()
        return secrets.compare_digest(expected, (guid or "").lower())

    # --- confirmation codes ---
    def send_code(self, purpose, phone):
        code = "%04d" % secrets.randbelow(10000)
        self.codes[(purpose, phone)] = {"code": code, "expires": now() + CODE_TTL}
        self.sms(phone, purpose, code)
        return code

    def take_code(self, purpose, phone, code):
        """True when code is the one last sent to phone for purpose and still fresh; it is used up.
        After CODE_TRIES wrong codes the code is void."""
        entry = self.codes.get((purpose, phone))
        if not entry or entry["expires"] < now():
            return False
        if not secrets.compare_digest(entry["code"], str(code or "")):
            entry["tries"] = entry.get("tries", 0) + 1
            if entry["tries"] >= CODE_TRIES:  # a new code has to be asked for
                del self.codes[(purpose, phone)]
            return False
        del self.codes[(purpose, phone)]
        return True

    # --- accounts and tokens ---
    def set_password(self, phone, password):
        salt = secrets.token_hex(8)
        self.accounts[phone] = {"salt": salt, "hash": self._hash(salt, password)}

    def check_password(self, phone, password):
        acc = self.accounts.get(phone)
        return bool(acc) and secrets.compare_digest(acc["hash"], self._hash(acc["salt"], password))

    @staticmethod
    def _hash(salt, password):
        return hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 10000).hex()

    @staticmethod
    def new_password():
        return "".join(secrets.choice("23456789abcdefghjkmnpqrstuvwxyz") for _ in range(8))

    def issue_token(self, phone):
        token = secrets.token_urlsafe(32)
        issued = now()
        self.tokens[token] = {"phone": phone, "issued": issued, "expires": issued + TOKEN_TTL}
        return token, self.tokens[token]

    def token_phone(self, token):
        with self.lock:
            entry = self.tokens.get(token)
            if entry and entry["expires"] > now() and entry["phone"] in self.accounts:
                return entry["phone"]
            return None

    def revoke_tokens(self, phone):
        for token in [t for t, e in self.tokens.items() if e["phone"] == phone]:
            del self.tokens[token]

    # --- patients ---
    def patient(self, ctx, barcode):
        """The patient of this card, who must belong to the caller's account (403 otherwise)."""
        phone = ctx.user()
        p = self.patients.get(barcode or "")
        if p is None:
            raise HttpError(404, "Пациент с картой %s не найден" % barcode)
        if p["phone"] != phone:
            raise HttpError(403, "Карта %s не принадлежит этой учётной записи" % barcode)
        return p

    def find_patient(self, surname, name, patronymic, birthdate):
        key = (surname.strip().lower(), name.strip().lower(), (patronymic or "").strip().lower(), birthdate)
        for p in self.patients.values():
            if (p["surname"].lower(), p["name"].lower(), p["patronymic"].lower(), p["birthdate"]) == key:
                return p
        return None

    def add_message(self, barcode, title, text, **extra):
        """A notification for the patient of barcode (read by GetMessages)."""
        msg = {"id": self.next_id("message"), "barcode": barcode, "title": title, "message": text,
               "readed": False, "deleted": False, "created": now(), "days": extra.pop("days", 30)}
        msg.update(extra)
        self.messages[msg["id"]] = msg
        return msg

    # --- long operations: the GUID now, the result on a later CheckActionsForMobile ---
    def start_action(self, response_type, barcode, phone, complete, delay=None):
        """complete() runs once when the action is first checked after the delay; it returns the
        Data object the app's handler for response_type reads."""
        guid = new_guid()
        created = now()
        self.actions[guid] = {"guid": guid, "type": response_type, "barcode": barcode, "phone": phone,
                              "created": created, "due": created + (self.action_delay if delay is None else delay),
                              "complete": complete, "data": None}
        return {"Date": iso(created), "ActionGUID": guid, "ActionSourceData": self.source(barcode, phone)}

    def source(self, barcode, phone):
        return {"Barcode": barcode, "ClinicId": self.clinic["id"], "Phone": phone}

    def action_result(self, guid, phone):
        """The finished action as PatientAction, None while it runs, KeyError when unknown here."""
        a = self.actions[guid]
        if a["phone"] != phone:
            raise KeyError(guid)
        if a["data"] is None:
            if now() < a["due"]:
                return None
            a["data"] = json.dumps(a["complete"](), ensure_ascii=False)
        return {"ActionType": a["type"], "SimpleActionType": a["type"], "Date": iso(a["due"]), "Data": a["data"],
                "ActionSourceData": self.source(a["barcode"], a["phone"]), "ActionGUID": guid}
