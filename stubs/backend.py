#!/usr/bin/env python3
"""Stand-in for the app maker's HTTP back end (the real one cannot be had), for local tests only.

Stdlib only; started by stubs/servers. It does the real work with state kept on disk
(<state>/backend-state.json, uploaded files in <state>/files/) and acts on the live Prosody
server through its admin shell (`prosodyctl --config F shell ...`). Listens on 127.0.0.1:80 and
:9090 (plain HTTP) and :443 (TLS, certificate for subscriptions.example). Contracts: SERVERS.md.

  registration (server.example): POST /register, /verifyUser, /addContacts, /updateGcmId,
      /getConfig, /postfeatureusage; GET /getfeatureusage?token=
  billing (at3.server.example, subscriptions.example): GET /getsubscriptionstatus,
      /mobilesubscribe, /mobileunsubscribe ?token=
  file server (files.example): POST /tapurtupur_fileserver/filemanager/upload?token=,
      GET .../download?file="<name>"
  market (store-host.example): /market/<list>, listindividualcontent/<id>, downloadcontent/,
      icon/<id>.png, preview/<id>_<n>.png
  geocoding (maps.googleapis.com): GET /maps/api/geocode/json?latlng=LAT,LNG
  sign-up (at3:9090): /plugins/registration/sign-up.jsp, form (or query) username, password,
      passwordConfirm
  TEST-ONLY: POST /test/paid (token[, paid=0]) gives a token a billing balance (or takes it away).
SMS are not sent: each one is appended as "<number> <text>" to <state>/sms-outbox.txt.
"""
import argparse, email.parser, email.policy, io, json, math, mimetypes, os, re, secrets, ssl, struct
import subprocess, sys, threading, time, urllib.parse, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DOMAIN = "at3"
FILE_URL = 'http://files.example/tapurtupur_fileserver/filemanager/download?file="%s"'
MARKET_URL = "http://store-host.example/market/"
LOCK = threading.RLock()
ARGS = None
DATA = json.load(open(os.path.join(HERE, "backend-data.json")))
ITEMS = {i["id"]: i for i in DATA["market"]}


# ---------------------------------------------------------------- state on disk
def state_path(*p):
    return os.path.join(ARGS.state, *p)


def load_state():
    try:
        with open(state_path("backend-state.json")) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def save_state(s):
    tmp = state_path("backend-state.json.tmp")
    with open(tmp, "w") as f:
        json.dump(s, f, indent=1, sort_keys=True)
    os.replace(tmp, state_path("backend-state.json"))


def section(s, name):
    return s.setdefault(name, {})


# ---------------------------------------------------------------- Prosody
def shell(*words):
    """Runs one admin-shell command on the live server; returns (ok, output)."""
    r = subprocess.run(["prosodyctl", "--config", ARGS.prosody_config, "shell", *words],
                       capture_output=True, text=True, timeout=30)
    out = (r.stdout + r.stderr).strip()
    log("shell %s -> %d %s" % (words[:2], r.returncode, out))
    return r.returncode == 0, out


def create_account(user, password, replace=False):
    """Creates user@at3; an existing account gets the new password when replace is set."""
    ok, out = shell("user", "create", "%s@%s" % (user, DOMAIN), password)
    if not ok and "exists" in out.lower():
        if not replace:
            return False, "user exists"
        ok, out = shell("user", "password", "%s@%s" % (user, DOMAIN), password)
    return ok, out


def xmpp_accounts():
    """Usernames of the accounts on the XMPP host (read from Prosody's internal storage)."""
    d = state_path("prosody-data", DOMAIN, "accounts")
    try:
        names = os.listdir(d)
    except OSError:
        return []
    return [urllib.parse.unquote(n[:-4]) for n in names if n.endswith(".dat")]


def pair(a, b):
    return shell("contacts", "pair", "%s@%s" % (a, DOMAIN), "%s@%s" % (b, DOMAIN))[0]


def number_key(number):
    """Phone numbers match on their last 10 digits (so +8801712345678 == 01712-345678)."""
    digits = re.sub(r"\D", "", number or "")
    return digits[-10:] if len(digits) >= 6 else None


# ---------------------------------------------------------------- PNG and zip
def png(rgb, size=96):
    raw = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))

    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def shade(rgb, n):
    return [max(0, min(255, c - 25 * n)) for c in rgb]


def pack_zip(item):
    top = item["package_name"]
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr(top + "/", b"")
        z.writestr(top + "/icon.png", png(item["colour"], 64))
        for n in range(1, item["stickers"] + 1):
            z.writestr("%s/s_%s_%d.png" % (top, top, n), png(shade(item["colour"], n), 128))
    return buf.getvalue()


# ---------------------------------------------------------------- logging
def log(msg):
    with LOCK, open(state_path("backend.log"), "a") as f:
        f.write("%s %s\n" % (time.strftime("%H:%M:%S"), msg))


# ---------------------------------------------------------------- handlers
class Reply(Exception):
    def __init__(self, body, status=200, ctype="text/plain; charset=utf-8"):
        self.body = body if isinstance(body, bytes) else body.encode("utf-8")
        self.status, self.ctype = status, ctype


def as_json(obj):
    return Reply(json.dumps(obj), ctype="application/json")


def h_register(req):
    number = req.form("number").strip()
    if not re.fullmatch(r"\+?\d{6,15}", number):
        raise Reply("invalid number")
    code = "%06d" % secrets.randbelow(10 ** 6)
    with LOCK:
        s = load_state()
        section(s, "codes")[number] = code
        save_state(s)
        with open(state_path("sms-outbox.txt"), "a") as f:
            f.write("%s Your AT3 verification code is %s\n" % (number, code))
    raise Reply("ok")


def h_verify(req):
    number, code = req.form("number").strip(), req.form("code").strip()
    with LOCK:
        s = load_state()
        if not code or section(s, "codes").get(number) != code:
            raise Reply("invalid")
        password, token = secrets.token_hex(8), secrets.token_hex(16)
        ok, out = create_account(number, password, replace=True)
        if not ok:
            raise Reply("error: " + out, 500)
        del s["codes"][number]
        user = section(section(s, "users"), number)
        user["token"] = token
        section(s, "tokens")[token] = number
        save_state(s)
        # Pair the new user with everybody whose uploaded phone book holds this number.
        key = number_key(number)
        for other, u in s["users"].items():
            if other != number and key in {number_key(c) for c in u.get("phonebook", [])}:
                pair(number, other)
    raise as_json({"password": password, "token": token})


def h_add_contacts(req):
    try:
        data = json.loads(req.form("data"))
        user, contacts = str(data.get("user") or "").strip(), [str(c) for c in data.get("contacts", [])]
    except (ValueError, AttributeError, TypeError):
        raise Reply("invalid data", 400)
    if not user:
        raise as_json([])
    with LOCK:
        s = load_state()
        u = section(section(s, "users"), user)
        u["phonebook"] = sorted(set(u.get("phonebook", [])) | set(contacts))
        save_state(s)
        wanted = {number_key(c) for c in contacts} - {None, number_key(user)}
        matches = sorted(n for n in xmpp_accounts() if n != user and number_key(n) in wanted)
        paired = [m for m in matches if pair(user, m)]
    raise as_json(paired)


def h_update_gcm(req):
    with LOCK:
        s = load_state()
        section(section(s, "users"), req.form("number"))["gcm_id"] = req.form("gcm_id")
        save_state(s)
    raise Reply("ok")


def h_feature_get(req):
    token = req.query("token")
    with LOCK:
        s = load_state()
        number = section(s, "tokens").get(token)
        if not number:
            raise Reply("invaliduser")
        counts = section(s, "users").get(number, {}).get("features", {})
        reply = {k: int(v) for k, v in counts.items()}
        reply.setdefault("doodle", 0)
        reply.setdefault("location_share", 0)
        reply["subscribed"] = 1 if section(s, "subscribed").get(token) else 0
    raise as_json(reply)


def h_feature_post(req):
    name, count = req.form("feature_name"), req.form("count")
    if not name or not re.fullmatch(r"-?\d+", count):
        raise Reply("invalid")
    with LOCK:
        s = load_state()
        user = section(section(s, "users"), req.form("number"))
        section(user, "features")[name] = int(count)
        save_state(s)
    raise Reply("ok")


def h_billing(req):
    token, action = req.query("token"), req.path.strip("/")
    if not token:
        raise Reply("invaliduser")
    with LOCK:
        s = load_state()
        subs = section(s, "subscribed")
        if action == "getsubscriptionstatus":
            raise Reply("1" if subs.get(token) else "0")
        if action == "mobilesubscribe":
            if subs.get(token):
                raise Reply("registered")
            if not section(s, "paid").get(token):
                raise Reply("failed")
            subs[token] = 1
        else:
            subs.pop(token, None)
        save_state(s)
    raise Reply("ok")


def h_test_paid(req):
    """TEST-ONLY: form token (and paid=0 to take the balance away)."""
    token = req.form("token") or req.query("token")
    if not token:
        raise Reply("token missing", 400)
    with LOCK:
        s = load_state()
        if req.form("paid") == "0":
            section(s, "paid").pop(token, None)
        else:
            section(s, "paid")[token] = 1
        save_state(s)
    raise Reply("ok")


def h_upload(req):
    parts = req.multipart()
    f = parts.get("userfile")
    if not f or f[1] is None:
        raise Reply("no file", 400)
    base = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(f[1] or "file")) or "file"
    name = "%s_%s" % (secrets.token_hex(6), base)
    with open(state_path("files", name), "wb") as out:
        out.write(f[0])
    meta = {k: parts[k][0].decode("utf-8", "replace") for k in ("type", "receiver", "retriever", "sender")
            if k in parts}
    meta["token"] = req.query("token")
    with LOCK:
        s = load_state()
        section(s, "files")[name] = meta
        save_state(s)
    raise Reply(FILE_URL % name)


def h_download(req):
    name = req.query("file").strip('"')
    path = state_path("files", os.path.basename(name))
    if not name or not os.path.isfile(path):
        raise Reply("not found", 404)
    with open(path, "rb") as f:
        raise Reply(f.read(), ctype=mimetypes.guess_type(name)[0] or "application/octet-stream")


def market_entry(item):
    keys = ("id", "name", "type", "is_paid", "price", "short_description")
    e = {k: item[k] for k in keys}
    e["icon"] = MARKET_URL + "icon/%s.png" % item["id"]
    return e


def h_market(req):
    rest = req.path[len("/market/"):]
    head, _, tail = rest.partition("/")
    if head in ("icon", "preview"):
        m = re.match(r"(\w+?)(?:_(\d+))?\.png$", tail.rsplit("/", 1)[-1])
        item = m and ITEMS.get(m.group(1))
        if not item:
            raise Reply("not found", 404)
        rgb = shade(item["colour"], int(m.group(2) or 0)) if head == "preview" else item["colour"]
        raise Reply(png(rgb, 64 if head == "icon" else 128), ctype="image/png")
    with LOCK:
        s = load_state()
    if not section(s, "tokens").get(req.query("token")):
        raise Reply("invaliduser", 401)
    if head == "listindividualcontent":
        item = ITEMS.get(tail.strip("/"))
        if not item:
            raise Reply("[]", 404)
        e = market_entry(item)
        e.update(long_description=item["long_description"], package_name=item["package_name"],
                 file_path=item["package_name"] + ".zip", category=item["category"],
                 item_count=str(item["stickers"]), size=str(len(pack_zip(item))),
                 preview=[MARKET_URL + "preview/%s_%d.png" % (item["id"], n)
                          for n in range(1, item["stickers"] + 1)])
        raise as_json([e])
    if head == "downloadcontent":
        item = ITEMS.get(req.query("id") or req.form("id"))
        if not item:
            raise Reply("not found", 404)
        if item["is_paid"] == "1" and not section(s, "paid").get(req.query("token")):
            raise Reply("Not enough balance", 402)
        raise Reply(pack_zip(item), ctype="application/zip")
    # Anything else under /market/ is the item list, POSTed with "category".
    category = (req.form("category") or req.query("category")).strip().lower()
    items = DATA["market"]
    if category not in ("", "all", "null"):
        items = [i for i in items if i["category"] == category.rstrip("s")]
    raise as_json([market_entry(i) for i in items])


def h_geocode(req):
    try:
        lat, lng = (float(x) for x in req.query("latlng").split(","))
    except ValueError:
        raise as_json({"results": [], "status": "INVALID_REQUEST"})

    def dist(p):
        a = math.radians(p["lat"] - lat), math.radians(p["lng"] - lng)
        h = math.sin(a[0] / 2) ** 2 + math.cos(math.radians(lat)) * math.cos(math.radians(p["lat"])) * math.sin(a[1] / 2) ** 2
        return math.asin(min(1, math.sqrt(h)))

    p = min(DATA["places"], key=dist)
    # a place without a road (no "route") gets no route component, as the real geocoder does
    comps = [{"long_name": p[k], "short_name": p[k], "types": types} for k, types in (
        ("route", ["route"]), ("neighborhood", ["neighborhood", "political"]),
        ("locality", ["locality", "political"]), ("country", ["country", "political"])) if k in p]
    raise as_json({"status": "OK", "results": [{
        "address_components": comps, "types": comps[0]["types"][:1],
        "formatted_address": ", ".join(c["long_name"] for c in comps),
        "geometry": {"location": {"lat": p["lat"], "lng": p["lng"]}}}]})


def h_signup(req):
    arg = lambda name: req.form(name) or req.query(name)  # the POST body, or the older query
    user, pw = arg("username").strip(), arg("password")
    if not user or " " in user or "@" in user:
        raise Reply("error: invalid username")
    if not pw or pw != arg("passwordConfirm"):
        raise Reply("error: passwords do not match")
    ok, out = create_account(user, pw)
    raise Reply("success" if ok else ("user exists" if out == "user exists" else "error: " + out))


def h_config(req):
    raise as_json({"ip": "127.0.0.1", "port": 5222})


ROUTES = {
    "/getConfig": h_config,
    "/register": h_register, "/verifyUser": h_verify, "/addContacts": h_add_contacts,
    "/updateGcmId": h_update_gcm, "/getfeatureusage": h_feature_get, "/postfeatureusage": h_feature_post,
    "/getsubscriptionstatus": h_billing, "/mobilesubscribe": h_billing, "/mobileunsubscribe": h_billing,
    "/test/paid": h_test_paid,
    "/tapurtupur_fileserver/filemanager/upload": h_upload,
    "/tapurtupur_fileserver/filemanager/download": h_download,
    "/maps/api/geocode/json": h_geocode,
    "/plugins/registration/sign-up.jsp": h_signup,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # answers "Expect: 100-continue" at once

    def body(self):
        if not hasattr(self, "_body"):
            if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
                data = b""
                while True:
                    n = int(self.rfile.readline().split(b";")[0], 16)
                    data += self.rfile.read(n)
                    self.rfile.readline()
                    if n == 0:
                        break
            else:
                data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            self._body = data
        return self._body

    def query(self, name):
        return urllib.parse.parse_qs(self.qs, keep_blank_values=True).get(name, [""])[0]

    def form(self, name):
        if "form-urlencoded" not in self.headers.get("Content-Type", "form-urlencoded"):
            return ""
        qs = self.body().decode("utf-8", "replace")
        return urllib.parse.parse_qs(qs, keep_blank_values=True).get(name, [""])[0]

    def multipart(self):
        """{field: (bytes, filename or None)} of a multipart/form-data body."""
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + self.body())
        parts = {}
        for p in msg.iter_parts() if msg.is_multipart() else []:
            name = p.get_param("name", header="content-disposition")
            if name:
                parts[name] = (p.get_payload(decode=True) or b"", p.get_filename())
        return parts

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        self.path, self.qs = url.path, url.query
        host = (self.headers.get("Host") or "").split(":")[0]
        try:
            self.body()
            if self.path.startswith("/market/"):
                h_market(self)
            handler = ROUTES.get(self.path.rstrip("/") or "/")
            if not handler:
                raise Reply("not found", 404)
            handler(self)
            raise Reply("", 500)
        except Reply as r:
            reply = r
        except Exception as e:  # a bug here must not kill the server
            reply = Reply("error: %r" % e, 500)
        log("%s %s%s %s -> %d %s" % (self.command, host, self.path, self.qs[:80], reply.status, reply.body[:100]))
        self.send_response(reply.status)
        self.send_header("Content-Type", reply.ctype)
        self.send_header("Content-Length", str(len(reply.body)))
        self.send_header("Connection", "close")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(reply.body)

    do_GET = do_POST = do_PUT = do_HEAD = handle_any

    def log_message(self, *a):
        pass


def main():
    global ARGS
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--state", required=True)
    ap.add_argument("--prosody-config", required=True)
    ap.add_argument("--ports", default="80,9090")
    ap.add_argument("--tls-port", type=int, default=443)
    ARGS = ap.parse_args()
    os.makedirs(state_path("files"), exist_ok=True)
    servers = [ThreadingHTTPServer(("127.0.0.1", int(p)), Handler) for p in ARGS.ports.split(",")]
    cert = state_path("certs", "subscriptions.example")
    if ARGS.tls_port and os.path.exists(cert + ".crt"):
        tls = ThreadingHTTPServer(("127.0.0.1", ARGS.tls_port), Handler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(cert + ".crt", cert + ".key")
        tls.socket = ctx.wrap_socket(tls.socket, server_side=True)
        servers.append(tls)
    for srv in servers:
        srv.daemon_threads = True
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    log("backend listening on %s" % [s.server_address for s in servers])
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
