#!/usr/bin/env python3
"""Stand-in for the programme guide's data server.

It is not the real service: it serves answers it computes from its own data file
(data/schedule.json, a weekly plan of invented broadcasts for German channels), laid onto
real dates in Europe/Berlin from yesterday to today+7, on loopback (127.0.0.1) only.
Python 3 standard library only; the README names what it serves.

Usage: dataserver.py [--port N | N]   (else env DATASERVER_PORT, else 18642)
"""
import datetime as dt
import hashlib
import json
import os
import re
import struct
import sys
import threading
import zlib
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

BERLIN = ZoneInfo("Europe/Berlin")
DAY_START = 5 * 60          # a programme day starts at 05:00 wall-clock
DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "schedule.json")
TIP, GALLERY = 0x4000, 0x10000

with open(DATA_FILE, encoding="utf-8") as f:
    DATA = json.load(f)
CHANNELS = {c["id"]: c for c in DATA["channels"]}
GENRES = {g["id"]: g for g in DATA["genres"]}
PROGS = DATA["programmes"]
BASE = "http://127.0.0.1:18642/"   # set in main() from the real port


def plan_minutes(hhmm):
    """Minutes since 00:00 of the programme day's date; times before 05:00 belong to the next date."""
    h, m = map(int, hhmm.split(":"))
    return h * 60 + m + (1440 if h * 60 + m < DAY_START else 0)


PLANS = {}
for cid, entries in DATA["plans"].items():
    mins = [plan_minutes(t) for t, _ in entries]
    assert mins[0] == DAY_START and mins == sorted(set(mins)), "bad plan for channel " + cid
    PLANS[int(cid)] = [(m, key) for m, (_, key) in zip(mins, entries)]


# ---------------------------------------------------------------- time
def wall_ts(day, minutes):
    """Epoch seconds of wall-clock `minutes` after 00:00 of `day` in Berlin (minutes may pass 24:00).
    A time in the spring-forward gap moves to the first valid minute after it (02:30 -> 03:00);
    an ambiguous autumn time takes its first occurrence."""
    d = day + dt.timedelta(days=minutes // 1440)
    m = minutes % 1440
    while True:
        local = dt.datetime(d.year, d.month, d.day, m // 60, m % 60, tzinfo=BERLIN)
        ts = int(local.timestamp())
        back = dt.datetime.fromtimestamp(ts, BERLIN)
        if (back.hour, back.minute) == (m // 60, m % 60):
            return ts
        m += 1


def programme_day(ts):
    local = dt.datetime.fromtimestamp(ts, BERLIN)
    return local.date() - dt.timedelta(days=1 if local.hour * 60 + local.minute < DAY_START else 0)


def today():
    return programme_day(int(dt.datetime.now(dt.timezone.utc).timestamp()))


def in_range(day):
    t = today()
    return t - dt.timedelta(days=1) <= day <= t + dt.timedelta(days=7)


# ---------------------------------------------------------------- schedule
def make_broadcast(cid, day, index, key, start, end):
    p = PROGS[key]
    bid = cid * 10**9 + start // 60
    season = episode = ep_title = None
    if p.get("episodes"):
        s, e, t = p["episodes"][(day.toordinal() + index) % len(p["episodes"])]
        season, episode, ep_title = str(s), str(e), t or None
    img = "%simages/b%d.png" % (BASE, bid)
    return {
        "id": bid, "channelId": cid, "time": start, "timeEnd": end,
        "title": p["title"], "episodeTitle": ep_title, "season": season, "episode": episode,
        "genre": GENRES[p["genre"]]["singular"], "genres": 1 << (p["genre"] - 1), "flags": p["flags"],
        "year": str(p["year"]) if p.get("year") else None, "country": p.get("country"),
        "fsk": p.get("fsk", 0), "image": img, "imageDetail": img.replace(".png", "_d.png"),
        "imdbLink": None, "streamWSELink": None, "description": p["desc"],
        "actors": p.get("actors"), "director": p.get("director"), "moreInfo": p.get("more", []),
        "_genre": p["genre"],
    }


@lru_cache(maxsize=64)
def lay_day(day):
    """{channelId: [broadcast...]} for the programme day starting at 05:00 on `day`."""
    result = {}
    for cid, plan in PLANS.items():
        starts = [wall_ts(day, m) for m, _ in plan] + [wall_ts(day, 1440 + DAY_START)]
        row = []
        for i, (_, key) in enumerate(plan):
            if isinstance(key, list):
                key = key[day.weekday() % len(key)]
            if starts[i + 1] > starts[i]:
                row.append(make_broadcast(cid, day, i, key, starts[i], starts[i + 1]))
        result[cid] = row
    return result


def day_rows(day):
    return lay_day(day) if in_range(day) else {cid: [] for cid in PLANS}


def public(b):
    return {k: v for k, v in b.items() if not k.startswith("_")}


def find_broadcast(bid):
    cid, start = divmod(int(bid), 10**9)
    if cid not in PLANS or not 0 < start < 10**8:
        return None
    day = programme_day(start * 60)
    for b in lay_day(day)[cid]:
        if b["id"] == bid:
            return b
    return None


def search_pattern(text):
    return re.compile(".*".join(re.escape(part) for part in text.split("*")), re.I | re.S)


def broadcasts(req):
    kind = req.get("kind")
    date = int(req.get("date") or dt.datetime.now(dt.timezone.utc).timestamp())
    genre = int(req.get("genre") or 0)
    chans = [int(c) for c in req.get("channels") or CHANNELS if int(c) in CHANNELS]
    day = programme_day(date)
    rows = []
    for cid in chans:
        todays = day_rows(day)[cid]
        if kind == "station":
            found = todays
        elif kind == "current":
            found, following = [], todays + day_rows(day + dt.timedelta(days=1))[cid]
            for i, b in enumerate(following):
                if b["time"] <= date < b["timeEnd"]:
                    found = following[i:i + (2 if req.get("next") else 1)]
                    break
        elif kind == "genre":
            found = [b for b in todays if b["timeEnd"] > date and (genre == 0 or b["_genre"] == genre)][:1]
        elif kind == "highlights":
            found = [b for b in todays if b["flags"] & TIP and (genre == 0 or b["_genre"] == genre)]
        elif kind == "search":
            if not req.get("search"):
                raise BadRequest("search fehlt")
            pat, found, d = search_pattern(req["search"]), [], day
            while d <= today() + dt.timedelta(days=7):
                found += [b for b in day_rows(d)[cid] if b["timeEnd"] > date
                          and (genre == 0 or b["_genre"] == genre)
                          and any(pat.search(b[k] or "") for k in ("title", "episodeTitle", "description", "actors"))]
                d += dt.timedelta(days=1)
        else:
            raise BadRequest("unbekannte Art: %r" % kind)
        if found or kind in ("station", "current"):
            rows.append({"channelId": cid, "broadcasts": [public(b) for b in found]})
    return {"day": wall_ts(day, DAY_START), "rows": rows}


# ---------------------------------------------------------------- images and pages
@lru_cache(maxsize=256)
def png(name):
    """A plain PNG in one colour computed from the name; size by use."""
    if name.startswith("c") and name.endswith("_l"):
        w, h = 240, 120                     # large channel logo
    elif name.startswith(("c", "g")):
        w, h = 120, 60                      # channel logo, genre image
    elif name.startswith("b"):
        w, h = 320, 180                     # broadcast image, detail image, gallery image
    else:
        w, h = 160, 90
    r, g, b = (64 + x % 160 for x in hashlib.md5(name.encode()).digest()[:3])
    raw = (b"\x00" + bytes((r, g, b)) * w) * h

    def chunk(tag, payload):
        return struct.pack(">I", len(payload)) + tag + payload + struct.pack(">I", zlib.crc32(tag + payload))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


PAGES = {
    "imprint": ("Impressum", "Dies ist die Programmführer-App; die Daten stammen von einem lokalen Stand-in-Server."),
    "privacy": ("Datenschutz", "Der Stand-in-Server speichert Konten und Merklisten nur im Arbeitsspeicher."),
    "faq": ("Häufige Fragen", "Alle Sendungen in diesem Programm sind erfunden und werden auf echte Daten gelegt."),
    "ad": ("Anzeige", "Hier könnte Ihre Werbung stehen."),
}


# ---------------------------------------------------------------- accounts and watch list
USERS = {}      # name -> {"password", "email", "channels", "watchlist"}
LOCK = threading.Lock()
WRONG_LOGIN = "Benutzername oder Passwort falsch"


def account_answer(state, msg, user=None):
    u = USERS.get(user) if state else None
    return {"state": state, "msg": msg, "user": user if u else "",
            "channels": u["channels"] if u else None, "watchlist": u["watchlist"] if u else []}


def checked_user(req):
    u = USERS.get(req.get("user"))
    return u if u and u["password"] == req.get("password") else None


def account(action, req):
    user = req.get("user")
    with LOCK:
        if action == "register":
            if not user or not req.get("password"):
                return account_answer(False, "Benutzername und Passwort angeben")
            if user in USERS:
                return account_answer(False, "Benutzername ist bereits vergeben")
            USERS[user] = {"password": req["password"], "email": req.get("email"), "channels": None, "watchlist": []}
            return account_answer(True, "Konto angelegt", user)
        if action == "login":
            return account_answer(True, "Angemeldet", user) if checked_user(req) else account_answer(False, WRONG_LOGIN)
        if action == "logout":
            return account_answer(True, "Abgemeldet")
        if action == "coupon":
            return account_answer(False, "Der Gutschein ist ungültig", user)
        if action == "preselection":
            u = USERS.get(user)
            return {"state": True, "channels": (u and u["channels"]) or DATA["groups"][1]["channels"]}
        if action == "subscriberconfirm":
            return {"state": False, "msg": "Kein Abonnement gefunden"}
        if action == "savesettings":
            u = checked_user(req)
            if not u:
                return account_answer(False, WRONG_LOGIN)
            u["channels"] = [int(c) for c in req.get("channels") or []]
            return account_answer(True, "Einstellungen gespeichert", user)
    raise NotFound("account/" + action)


def watch_item(b):
    return {"id": b["id"], "title": b["title"], "startTime": b["time"], "duration": (b["timeEnd"] - b["time"]) // 60,
            "channelId": b["channelId"], "channelName": CHANNELS[b["channelId"]]["name"], "imageUrl": b["imageDetail"]}


def watchitem(req):
    with LOCK:
        u = checked_user(req)
        if not u:
            return {"state": False, "msg": WRONG_LOGIN, "watchlist": []}
        ids = {int(i) for i in req.get("ids") or []}
        u["watchlist"] = [w for w in u["watchlist"] if w["id"] not in ids]
        if not req.get("remove"):
            u["watchlist"] += [watch_item(b) for b in map(find_broadcast, sorted(ids)) if b]
            u["watchlist"].sort(key=lambda w: w["startTime"])
        return {"state": True, "msg": "Merkliste gespeichert", "watchlist": u["watchlist"]}


# ---------------------------------------------------------------- HTTP
class BadRequest(Exception):
    status = 400


class NotFound(Exception):
    status = 404


def appdata(_req):
    def absolute(v):
        if isinstance(v, dict):
            return {k: absolute(x) for k, x in v.items()}
        if isinstance(v, list):
            return [absolute(x) for x in v]
        return BASE + v if isinstance(v, str) and v.startswith(("page/", "images/", "feed/")) else v
    return {
        "channels": [dict(c, image="%simages/c%d.png" % (BASE, c["id"]), imageLarge="%simages/c%d_l.png" % (BASE, c["id"]))
                     for c in DATA["channels"]],
        "groups": DATA["groups"],
        "genres": [dict(g, image="%simages/g%d.png" % (BASE, g["id"])) for g in DATA["genres"]],
        "config": absolute(DATA["config"]),
        "serverTime": int(dt.datetime.now(dt.timezone.utc).timestamp()),
    }


def details(req):
    b = find_broadcast(int(req.get("id") or 0))
    if not b:
        raise NotFound("Sendung nicht gefunden")
    return {"broadcast": public(b)}


def broadcastimages(req):
    b = find_broadcast(int(req.get("broadcastId") or 0))
    names = ["b%d_%d.png" % (b["id"], i) for i in (1, 2, 3)] if b and b["flags"] & GALLERY else []
    return {"path": BASE + "images/", "images": names}


def recipes(_req):
    """The recipe carousel's feed: the data file's recipes, one a day from today; images under imageServer."""
    return {"imageServer": BASE + "images/recipe",
            "recipes": [dict(r, date=(today() + dt.timedelta(days=i)).isoformat()) for i, r in enumerate(DATA["recipes"])]}


ROUTES = {"feed/recipes": recipes, "appdata": appdata, "broadcasts": broadcasts, "details": details,
          "broadcastimages": broadcastimages, "watchitem": watchitem}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def log_error(self, fmt, *args):
        sys.stderr.write("dataserver: %s\n" % (fmt % args))

    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def request_data(self, body, query):
        if body.lstrip().startswith("{"):
            text = body
        else:
            text = (parse_qs(body).get("data") or parse_qs(query).get("data") or ["{}"])[0]
        try:
            req = json.loads(text)
        except ValueError:
            raise BadRequest("data ist kein JSON")
        if not isinstance(req, dict):
            raise BadRequest("data ist kein Objekt")
        return req

    def do_POST(self):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        try:
            if path.startswith("images/") and path.endswith((".png", ".webp")):
                return self.send(200, png(path[7:path.rindex(".")]), "image/png")
            if path.startswith("page/"):
                title, text = PAGES.get(path[5:]) or (None, None)
                if not title:
                    raise NotFound("Seite nicht gefunden")
                html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>" \
                       "<body><h1>%s</h1><p>%s</p></body></html>" % (title, title, text)
                return self.send(200, html.encode("utf-8"), "text/html; charset=utf-8")
            req = self.request_data(body, url.query)
            if path == "account/subscriber":
                return self.send(200, "false:Kein Abonnement gefunden".encode("utf-8"), "text/plain; charset=utf-8")
            if path.startswith("account/"):
                return self.send_json(200, account(path[8:], req))
            if path not in ROUTES:
                raise NotFound("unbekannter Pfad: " + path)
            self.send_json(200, ROUTES[path](req))
        except (BadRequest, NotFound) as e:
            self.send_json(e.status, {"state": False, "msg": str(e)})
        except (TypeError, ValueError, KeyError) as e:
            self.send_json(400, {"state": False, "msg": "ungültige Anfrage: %s" % e})
        except Exception as e:
            self.log_error("%s failed: %r", path, e)
            self.send_json(500, {"state": False, "msg": "interner Fehler"})

    do_GET = do_POST
    do_HEAD = do_POST


def main(argv):
    global BASE
    args = [a for a in " ".join(argv).replace("=", " ").split() if a != "--port"]
    port = int(args[0] if args else os.environ.get("DATASERVER_PORT") or 18642)
    BASE = "http://127.0.0.1:%d/" % port
    ThreadingHTTPServer.request_queue_size = 32
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("dataserver listening on 127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
