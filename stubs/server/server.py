#!/usr/bin/env python3
"""Stand-in for the clinic server the app talks to (core/api/ApiService.kt): a small working replacement
written from the app's requests and responses, with its state in memory and its catalogue in seed.json.

    python3 stubs/server/server.py [--port 8765] [--log FILE] [--data seed.json] [--auth-delay 3] [--action-delay 2]

Logs each request line and, standing in for the SMS gateway, every code and password it sends, to --log.
"""
import argparse
import json
import os
import re
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
sys.dont_write_bytecode = True  # no __pycache__ in the source tree

from store import HttpError, Reply, State, need  # noqa: E402
import api_account  # noqa: E402
import api_catalog  # noqa: E402
import api_patient  # noqa: E402
import api_records  # noqa: E402


class Ctx:
    """One request as the endpoints see it."""

    def __init__(self, state, handler, params, query, body, phone):
        self.state = state
        self.handler = handler
        self.params = params
        self.query = query
        self.body = body
        self.phone = phone  # phone of the account whose token came with the call, or None

    def q(self, name, default=0):
        value = self.query.get(name.lower())
        return int(value) if value not in (None, "") else default

    def user(self):
        if self.phone is None:
            raise HttpError(401, "Authorization has been denied for this request.")
        return self.phone

    def base_url(self):
        return "http://%s" % (self.handler.headers.get("Host") or "localhost")


def hold(ctx):
    """A test's option: the next answer to `path` waits until one to `until` went out (see State.wait_hold)."""
    ctx.state.hold(*need(ctx.body, "path", "until"))
    return {}


def build_routes():
    routes = [("POST", re.compile("^/stub/hold/?$", re.I), "public", hold)]
    for module in (api_account, api_catalog, api_records, api_patient):
        for method, path, access, fn in module.ROUTES:
            pattern = re.sub(r"\{(\w+)\}", r"(?P<\1>[^/]+)", path.rstrip("/"))
            routes.append((method, re.compile("^" + pattern + "/?$", re.I), access, fn))
    return routes


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None
    routes = []

    def log_message(self, fmt, *args):
        self.state.log("%s %s" % (self.address_string(), fmt % args))

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urllib.parse.urlsplit(self.path)
        query = {k.lower(): v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            for m, pattern, access, fn in self.routes:
                match = pattern.match(url.path)
                if m == method and match:
                    break
            else:
                raise HttpError(404, "No HTTP resource was found that matches the request URI '%s'." % url.path)
            phone = self.caller(access)
            body = self.parse_body(raw)
            self.state.wait_hold(url.path)
            with self.state.lock:
                result = fn(Ctx(self.state, self, match.groupdict(), query, body, phone))
            if isinstance(result, Reply):
                self.send(result.status, result.body, result.content_type, result.headers)
            else:
                self.send(200, json.dumps(result, ensure_ascii=False).encode(), "application/json; charset=utf-8")
            self.state.answered(url.path)
        except HttpError as e:
            headers = {"WWW-Authenticate": "Bearer"} if e.status == 401 else {}
            body = e.body if e.body is not None else {"Message": e.message}
            self.send(e.status, json.dumps(body, ensure_ascii=False).encode(), "application/json; charset=utf-8", headers)
        except (ValueError, TypeError, KeyError, AttributeError) as e:  # a field of the wrong type or shape
            self.state.log("BAD %s %s: %r" % (method, url.path, e))
            self.send(400, json.dumps({"Message": "The request is invalid."}).encode(), "application/json; charset=utf-8")
        except Exception as e:  # a fault in the server itself
            self.state.log("ERROR %s %s: %r" % (method, url.path, e))
            self.send(500, json.dumps({"Message": "An error has occurred."}).encode(), "application/json")

    def caller(self, access):
        """Phone of the token's account. No token: anonymous. An unknown token gets 401, except on the
        calls the app makes without one ("none") and the reset confirmation, which its code proves."""
        header = self.headers.get("Authorization") or ""
        if not header.lower().startswith("bearer "):
            return None
        phone = self.state.token_phone(header[7:].strip())
        if phone is None and access not in ("none",):
            raise HttpError(401, "Authorization has been denied for this request.")
        return phone

    def parse_body(self, raw):
        if not raw:
            return {}
        ctype = (self.headers.get("Content-Type") or "").lower()
        text = raw.decode("utf-8")
        if "x-www-form-urlencoded" in ctype:
            return {k: v[-1] for k, v in urllib.parse.parse_qs(text, keep_blank_values=True).items()}
        try:
            return json.loads(text)
        except ValueError:
            raise HttpError(400, "The request is invalid.")

    def send(self, status, body, content_type, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="Clinic server stand-in for the app")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--log", default="stub-server.log", help="request lines and the SMS it sends")
    p.add_argument("--data", default=os.path.join(here, "seed.json"))
    p.add_argument("--auth-delay", type=float, default=3, help="seconds before the clinic approves an authorization")
    p.add_argument("--action-delay", type=float, default=2, help="seconds before a long operation completes")
    args = p.parse_args()
    with open(args.data, encoding="utf-8") as f:
        seed = json.load(f)
    Handler.state = State(seed, args.log, args.auth_delay, args.action_delay)
    Handler.routes = build_routes()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    Handler.state.log("START http://%s:%d/ clinic %d" % (args.host, args.port, seed["clinic"]["id"]))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    threading.current_thread().name = "stub-server"
    main()
