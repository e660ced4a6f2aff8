#!/usr/bin/env python3
# Stand-in for the cafeteria benefit system (Sodexo) used by SodexoService; for development and tests only.
# It keeps each account's (the member's personal number) cafeteria balance in memory, starting at 0,
# and answers JSON over HTTP:
#   POST /accounts/{number}/credit  {"amount"}  -> {"requestId", "balance"}  adds the amount; each
#                                   credit gets a new request id
#   GET  /accounts/{number}                     -> {"balance", "requests": [{"requestId", "amount"}]}
# An amount not above zero is refused with 400 {"error": text}, an unknown address with 404.
#
# Usage: sodexo_server.py [port]   (port defaults to 8094)
import itertools
import json
import sys
import threading
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8094

accounts = {}
request_ids = itertools.count(1)
lock = threading.Lock()


def handle(method, path, body):
    parts = path.strip("/").split("/")
    if len(parts) < 2 or parts[0] != "accounts":
        return 404, {"error": "Neznámá adresa"}
    account = accounts.setdefault(parts[1], {"balance": Decimal(0), "requests": []})
    if method == "GET" and len(parts) == 2:
        return 200, account
    if method == "POST" and parts[2:] == ["credit"]:
        amount = body.get("amount")
        if not isinstance(amount, Decimal) or amount <= 0:
            return 400, {"error": "Částka musí být větší než 0"}
        request_id = next(request_ids)
        account["balance"] += amount
        account["requests"].append({"requestId": request_id, "amount": amount})
        return 200, {"requestId": request_id, "balance": account["balance"]}
    return 404, {"error": "Neznámá operace"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, method):
        length = int(self.headers.get("Content-Length", 0))
        try:
            body = json.loads(self.rfile.read(length) or b"{}", parse_float=Decimal, parse_int=Decimal)
            with lock:
                status, reply = handle(method, self.path.split("?")[0], body)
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


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("Cafeteria stub on http://127.0.0.1:%d/" % PORT, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
