#!/usr/bin/env python3
# Stand-in for the external payment system used by IpsService; for development and tests only.
# It keeps each account (the member's personal number) in memory: its current balance, the part of
# it that is blocked (so the available balance is the current one less that) and its direct-debit
# settings. It starts with OS1001 (1000.00, 100.00 blocked) and OS1002 (500.00), or with the accounts
# of the JSON file IPS_ACCOUNTS ({"number": {"balance": .., "blocked": ..}}). JSON over HTTP:
#   GET  /accounts/{number}           -> {"zustatekAktualni", "zustatekDisponibilni", "inkaso"}
#   POST /accounts/{number}/withdraw  {"amount"}  the money leaves the account (into the canteen
#                                     credit); refused above the available balance (409)
#   POST /accounts/{number}/deposit   {"amount"}  the money comes back to the account
#   PUT  /accounts/{number}/inkaso    {"inkaso", "min", "max"}  the direct-debit settings
# Refusals answer {"error": text}: an unknown account 404, an amount not above zero or settings with
# a minimum above the maximum 400.
#
# Usage: ips_server.py [port]   (port defaults to 8093)
import json
import os
import sys
import threading
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8093
SEED = {"OS1001": {"balance": "1000.00", "blocked": "100.00"}, "OS1002": {"balance": "500.00", "blocked": "0"}}
if os.environ.get("IPS_ACCOUNTS"):
    with open(os.environ["IPS_ACCOUNTS"], encoding="utf-8") as f:
        SEED = json.load(f)

accounts = {number: {"balance": Decimal(str(a["balance"])), "blocked": Decimal(str(a.get("blocked", 0))),
                     "inkaso": {"inkaso": False, "min": None, "max": None}} for number, a in SEED.items()}
lock = threading.Lock()


class Refused(Exception):
    def __init__(self, status, text):
        super().__init__(text)
        self.status = status


def state(account):
    return {"zustatekAktualni": account["balance"], "zustatekDisponibilni": account["balance"] - account["blocked"],
            "inkaso": account["inkaso"]}


def amount_of(body):
    amount = body.get("amount")
    if not isinstance(amount, Decimal) or amount <= 0:
        raise Refused(400, "Částka musí být větší než 0")
    return amount


def handle(method, path, body):
    parts = path.strip("/").split("/")
    if len(parts) not in (2, 3) or parts[0] != "accounts":
        raise Refused(404, "Neznámá adresa")
    account = accounts.get(parts[1])
    if account is None:
        raise Refused(404, "Účet %s neexistuje" % parts[1])
    operation = (method, parts[2] if len(parts) == 3 else "")
    if operation == ("GET", ""):
        return state(account)
    if operation == ("POST", "withdraw"):
        amount = amount_of(body)
        if amount > account["balance"] - account["blocked"]:
            raise Refused(409, "Nedostatečný disponibilní zůstatek")
        account["balance"] -= amount
        return state(account)
    if operation == ("POST", "deposit"):
        account["balance"] += amount_of(body)
        return state(account)
    if operation == ("PUT", "inkaso"):
        low, high = body.get("min"), body.get("max")
        if body.get("inkaso") and (low is None or high is None or low < 0 or high < low):
            raise Refused(400, "Neplatné limity inkasa")
        account["inkaso"] = {"inkaso": bool(body.get("inkaso")), "min": low, "max": high}
        return state(account)
    raise Refused(404, "Neznámá operace")


class Handler(BaseHTTPRequestHandler):
    def answer(self, method):
        length = int(self.headers.get("Content-Length", 0))
        try:
            body = json.loads(self.rfile.read(length) or b"{}", parse_float=Decimal, parse_int=Decimal)
            with lock:
                status, reply = 200, handle(method, self.path.split("?")[0], body)
        except Refused as e:
            status, reply = e.status, {"error": str(e)}
        except ValueError:
            status, reply = 400, {"error": "Neplatný JSON"}
        data = json.dumps(reply, default=float, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def do_PUT(self):
        self.answer("PUT")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("Payment system stub on http://127.0.0.1:%d/ (accounts %s)" % (PORT, ", ".join(accounts)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
