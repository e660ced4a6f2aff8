#!/usr/bin/env python3
# Stand-in for the attendance system (docházka) used by DochazkaClient; for development and tests only.
# It answers GET ?uid=&password=&command=&data=<xml>...</xml> from dochazka-data.json with XML replies
# <reply><status>OK</status>...</reply>, or <reply><status>ERROR</status><data>text</data></reply>.
#
# Usage: dochazka_server.py [port] [uid] [password]
#   port defaults to 8091; uid and password default to DOCHAZKA_UID / DOCHAZKA_PASSWORD or "dochazka";
#   the data file defaults to DOCHAZKA_DATA or dochazka-data.json next to this script.
import json
import os
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
UID = sys.argv[2] if len(sys.argv) > 2 else os.environ.get("DOCHAZKA_UID", "dochazka")
PASSWORD = sys.argv[3] if len(sys.argv) > 3 else os.environ.get("DOCHAZKA_PASSWORD", "dochazka")
DATA_FILE = os.environ.get("DOCHAZKA_DATA",
                           os.path.join(os.path.dirname(os.path.abspath(__file__)), "dochazka-data.json"))


class ReplyError(Exception):
    pass


def load_data():
    with open(DATA_FILE, encoding="utf-8") as f:
        return json.load(f)


def parse_params(data):
    """Children of the data document as a dict, e.g. <xml><mesic>3</mesic></xml> -> {"mesic": "3"}."""
    if not data:
        return {}
    try:
        root = ET.fromstring(data)
    except ET.ParseError as e:
        raise ReplyError("Neplatná data: %s" % e)
    return {child.tag: (child.text or "").strip() for child in root}


def number(params, name):
    try:
        return int(params[name])
    except (KeyError, ValueError):
        raise ReplyError("Chybí nebo je neplatný parametr %s" % name)


def add(parent, tag, value):
    ET.SubElement(parent, tag).text = str(value)


def employee_list(reply, params):
    active = params.get("aktivni")
    group = params.get("strvskup")
    for e in load_data()["employees"]:
        if active is not None and e["aktivni"] != (active in ("1", "true")):
            continue
        if group is not None and e["strvskup"] != group:
            continue
        item = ET.SubElement(reply, "employee")
        for key in ("oscislo", "jmeno", "prijmeni", "strvskup"):
            add(item, key, e[key])
        add(item, "aktivni", 1 if e["aktivni"] else 0)


def month_status(reply, params):
    month, year = number(params, "mesic"), number(params, "rok")
    for s in load_data()["monthStatuses"]:
        if s["mesic"] == month and s["rok"] == year:
            add(reply, "mesic", month)
            add(reply, "rok", year)
            add(reply, "stav", s["stav"])
            return
    raise ReplyError("Měsíc %d/%d v docházce není" % (month, year))


def month_results(reply, params):
    month, year = number(params, "mesic"), number(params, "rok")
    account = params.get("konto")
    if not account:
        raise ReplyError("Chybí parametr konto")
    add(reply, "konto", account)
    for r in load_data()["monthResults"]:
        if r["mesic"] == month and r["rok"] == year and r["konto"] == account:
            item = ET.SubElement(reply, "result")
            add(item, "oscislo", r["oscislo"])
            add(item, "hodnota", r["hodnota"])


COMMANDS = {
    "GETEMPLOYEELIST": employee_list,
    "GETMONTHSTATUS": month_status,
    "GETMONTHRESULTS": month_results,
}


def answer(query):
    reply = ET.Element("reply")
    add(reply, "status", "OK")
    try:
        if query.get("uid") != UID or query.get("password") != PASSWORD:
            raise ReplyError("Neplatné přihlášení")
        command = COMMANDS.get(query.get("command"))
        if command is None:
            raise ReplyError("Neznámý příkaz %s" % query.get("command"))
        command(reply, parse_params(query.get("data")))
    except ReplyError as e:
        reply = ET.Element("reply")
        add(reply, "status", "ERROR")
        add(reply, "data", e)
    return ET.tostring(reply, encoding="utf-8", xml_declaration=True)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query, keep_blank_values=True).items()}
        body = answer(query)
        self.send_response(200)
        self.send_header("Content-Type", "application/xml; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("Dochazka stub on http://127.0.0.1:%d/ (uid %s)" % (PORT, UID), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
