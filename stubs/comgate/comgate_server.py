#!/usr/bin/env python3
# Stand-in for the card payment gateway (ComGate) used by ComGateService; for development and tests only.
# POST /create with the form fields merchant, secret, price (in hundredths), curr, label, refId and email
# creates a payment in memory and answers form-encoded code=0&message=OK&transId=...&redirect=<address>,
# the address (url-encoded) being this stand-in's own page /pay/{transId}, which says that the payment
# is pending: nobody pays here, so every payment stays unpaid. GET /status?transId= answers its state.
# A wrong merchant or secret answers code=1401, a missing field or a price not above zero code=1400.
#
# Usage: comgate_server.py [port] [merchant] [secret]
#   port defaults to 8092; merchant and secret default to COMGATE_MERCHANT / COMGATE_SECRET or
#   "123456" / "secret" (config/ic.properties).
import html
import os
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8092
MERCHANT = sys.argv[2] if len(sys.argv) > 2 else os.environ.get("COMGATE_MERCHANT", "123456")
SECRET = sys.argv[3] if len(sys.argv) > 3 else os.environ.get("COMGATE_SECRET", "secret")
REQUIRED = ("price", "curr", "label", "refId", "email")

payments = {}
lock = threading.Lock()


def create(form, host):
    if form.get("merchant") != MERCHANT or form.get("secret") != SECRET:
        return {"code": "1401", "message": "Neoprávněný přístup"}
    missing = [name for name in REQUIRED if not form.get(name)]
    if missing:
        return {"code": "1400", "message": "Chybí pole " + ", ".join(missing)}
    if not form["price"].isdigit() or int(form["price"]) <= 0:
        return {"code": "1400", "message": "Neplatná cena " + form["price"]}
    trans_id = uuid.uuid4().hex[:12].upper()
    with lock:
        payments[trans_id] = dict(form, status="PENDING")
    return {"code": "0", "message": "OK", "transId": trans_id, "redirect": "http://%s/pay/%s" % (host, trans_id)}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type + "; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlsplit(self.path).path != "/create":
            return self.reply(404, "code=1400&message=Unknown", "application/x-www-form-urlencoded")
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        self.reply(200, urlencode(create(form, self.headers.get("Host", "localhost:%d" % PORT))),
                   "application/x-www-form-urlencoded")

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/status":
            trans_id = parse_qs(url.query).get("transId", [""])[0]
            payment = payments.get(trans_id)
            answer = ({"code": "0", "transId": trans_id, "status": payment["status"], "price": payment["price"],
                       "curr": payment["curr"], "refId": payment["refId"]} if payment
                      else {"code": "1400", "message": "Neznámá platba"})
            return self.reply(200, urlencode(answer), "application/x-www-form-urlencoded")
        payment = payments.get(url.path[len("/pay/"):]) if url.path.startswith("/pay/") else None
        if payment is None:
            return self.reply(404, "<html><body><p>Platba neexistuje.</p></body></html>", "text/html")
        self.reply(200, "<html><head><title>Platba kartou</title></head><body><h1>Platba %s</h1>"
                        "<p>%s: %.2f %s</p><p>Stav: %s - platba čeká na zaplacení.</p></body></html>"
                   % (html.escape(url.path[len("/pay/"):]), html.escape(payment["label"]),
                      int(payment["price"]) / 100, html.escape(payment["curr"]), payment["status"]), "text/html")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("ComGate stub on http://127.0.0.1:%d/ (merchant %s)" % (PORT, MERCHANT), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
