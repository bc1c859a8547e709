#!/usr/bin/env python3
"""Stand-in for the academy's API server, for local runs and tests (stdlib only, state in memory).

python3 stubs/academy_stub.py [--port 8787] [--confirm] [--cooldown SECONDS] [--content PATH]
"""
import argparse, hashlib, json, os, random, re, secrets, threading, time, traceback
from collections import Counter, deque
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SESSION_SECONDS = 7 * 24 * 3600
PW_MIN, PW_MAX = 10, 200   # Unicode code points
PBKDF2_ROUNDS = 100_000
QUIZ_SECONDS_PER_QUESTION = 90
LATE_GRACE_SECONDS = 2     # network slack before a paper counts as late
MAX_BLURS = 3
WEEKLY_GOAL = 5
VERIFY_LIMIT, VERIFY_WINDOW = 5, 60
CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
TRACK_KEYS = ("slug", "lang", "name", "short", "kicker", "pitch", "pitch_long", "cert_name", "access")
COURSE_KEYS = ("slug", "title", "tagline", "summary", "cert_label", "difficulty", "est_minutes", "elective")
SETTINGS = ("display_name", "cert_name", "registry", "leaderboard", "notify_cert_anniversary")
SWITCHES = {"social": {"registry": "registry", "leaderboard": "leaderboard"},
            "notifications": {"cert_anniversary": "notify_cert_anniversary"}}

OPTS = None   # set by main()
TRACKS, LESSONS, ORDER = {}, {}, {}   # content lookups
CATALOG, CATALOG_BYTES, ETAG = {}, b"", ""
USERS, SESSIONS, CONFIRM_CODES, PAPERS, PASS_TOKENS, CERTS, VERIFY_HITS = {}, {}, {}, {}, {}, {}, {}
ATTEMPTS = Counter()   # (e-mail, kind, track, course) -> papers handed out
LOCK = threading.Lock()   # one lock for all requests: simple, not fast


def log(msg):
    print(time.strftime("%H:%M:%S"), msg, flush=True)

def dump(obj):
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode("utf-8")

def lesson_id(*slugs):
    return "--".join(slugs)

def utc_day(ts):
    return datetime.fromtimestamp(ts, timezone.utc).date()

def today():
    return utc_day(time.time())

def pct_of(n, total):
    return (200 * n + total) // (2 * total) if total else 0   # rounded half up

def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)   # JSON true/false are not answers

def get_str(body, key):
    v = body.get(key)
    return v if isinstance(v, str) else None

def text_field(body, key):
    return (get_str(body, key) or "").strip()

def public_q(q):
    return {"q": q["q"], "choices": q["choices"]}


class ApiError(Exception):
    def __init__(self, status, message, reason=None):
        self.status, self.body = status, {"message": message, **({"reason": reason} if reason else {})}


def check_password_length(pw):
    if len(pw) < PW_MIN:
        raise ApiError(400, f"The password needs at least {PW_MIN} characters.", "password_short")
    if len(pw) > PW_MAX:
        raise ApiError(400, f"The password can have at most {PW_MAX} characters.", "password_long")

def hash_password(pw, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", pw.encode("utf-8"), salt, PBKDF2_ROUNDS)

def password_matches(user, pw):
    return isinstance(pw, str) and secrets.compare_digest(hash_password(pw, user["salt"])[1], user["pw_hash"])


def load_content(path):
    global CATALOG_BYTES, ETAG
    with open(path, encoding="utf-8") as f:
        raw = json.load(f)
    for t in raw["tracks"]:
        TRACKS[t["slug"]], ORDER[t["slug"]] = t, []
        for c, m, l in ((c, m, l) for c in t["courses"] for m in c["modules"] for l in m["lessons"]):
            LESSONS[lesson_id(t["slug"], c["slug"], l["slug"])] = (t, c, m, l)
            ORDER[t["slug"]].append({"course": c["slug"], "lesson": l["slug"]})
    CERTS.update({c["code"].upper(): dict(c) for c in raw.get("certificates", [])})
    CATALOG["tracks"] = [public_track(t) for t in raw["tracks"]]
    CATALOG_BYTES = dump(CATALOG)
    ETAG = '"%s"' % hashlib.sha256(CATALOG_BYTES).hexdigest()

def public_track(t):
    f = t["final"]
    return {**{k: t[k] for k in TRACK_KEYS},
            "final": dict(bank=len(f["bank"]), draw=f["draw"], minutes=f["minutes"], pass_pct=f["pass_pct"]),
            "courses": [public_course(t, c) for c in t["courses"]]}

def public_course(t, c):
    q = c.get("quiz")
    return {**{k: c[k] for k in COURSE_KEYS},
            "lesson_count": sum(len(m["lessons"]) for m in c["modules"]),
            "quiz": dict(draw=q["draw"], pass_pct=q["pass_pct"], pool=len(q["bank"])) if q else None,
            "modules": [{"title": m["title"],
                         "lessons": [dict(slug=l["slug"], id=lesson_id(t["slug"], c["slug"], l["slug"]),
                                          title=l["title"], minutes=l["minutes"]) for l in m["lessons"]]}
                        for m in c["modules"]]}

def find_track(slug):
    if isinstance(slug, str) and slug in TRACKS:
        return TRACKS[slug]
    raise ApiError(404, "Unknown track.")


ROUTES = []

def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile(pattern), fn, auth))
        return fn
    return deco

def handle(req):
    """Answers (status, body); a bytes body goes out as it is."""
    for method, rx, fn, auth in ROUTES:
        m = rx.fullmatch(req.route)
        if m and method == req.command:
            with LOCK:
                if auth:
                    authenticate(req)
                return fn(req, *[unquote(g) for g in m.groups()])
    raise ApiError(404, "Not found.")

def authenticate(req):
    h = req.headers.get("Authorization") or ""
    token = h[7:].strip() if h[:7].lower() == "bearer " else ""
    s = SESSIONS.get(token)
    if s and s["expires_at"] <= time.time():
        del SESSIONS[token]
        s = None
    if not s or s["email"] not in USERS:
        raise ApiError(401, "Session expired.")
    req.user, req.token = USERS[s["email"]], token

def log_confirm_link(req, email, code):
    log(f"confirm {email}: {req.base_url()}/api/app/auth/confirm?code={code}")

def new_session(user):
    token, expires = secrets.token_urlsafe(32), int(time.time()) + SESSION_SECONDS
    SESSIONS[token] = {"email": user["email"], "expires_at": expires}
    return {"token": token, "expires_at": expires, "pending": False}


def course_complete(user, t, c):
    if any(lesson_id(t["slug"], c["slug"], l["slug"]) not in user["done"] for m in c["modules"] for l in m["lessons"]):
        return False
    q = user["quizzes"].get(lesson_id(t["slug"], c["slug"]))
    return not c.get("quiz") or bool(q and q["passed"])

def course_states(user, t):
    states, prev_core_done = {}, True
    for c in t["courses"]:
        st = "complete" if course_complete(user, t, c) else "open"
        if t["slug"] not in user["enrolled"] or not (c.get("elective") or prev_core_done):
            st = "locked"
        if not c.get("elective"):
            prev_core_done = st == "complete"
        states[c["slug"]] = st
    return states

def check_unlocked(user, t, c):
    if course_states(user, t)[c["slug"]] == "locked":
        raise ApiError(403, "This course is locked.")

def track_progress(user, slug):
    return user["tracks"].setdefault(slug, {"final_passed": False, "final_pct": None, "practice_pct": None})

def cooldown_left(user, slug):
    return max(0, int(user["cooldown_until"].get(slug, 0) - time.time() + 0.999))


@route("GET", "/api/app/catalog", auth=False)
def catalog(req):
    req.headers_out["ETag"] = ETAG
    inm = req.headers.get("If-None-Match")
    if inm:
        tags = {t.strip().removeprefix("W/").strip('"') for t in inm.split(",")}
        if ETAG.strip('"') in tags:
            return 304, b""
    return 200, CATALOG_BYTES

@route("GET", "/api/app/catalog/mine")
def catalog_mine(req):
    u, tracks = req.user, []
    for pt in CATALOG["tracks"]:
        states = course_states(u, TRACKS[pt["slug"]])
        courses = [{**pc, "state": states[pc["slug"]],
                    "modules": [{**pm, "lessons": [{**pl, "done": pl["id"] in u["done"]} for pl in pm["lessons"]]}
                                for pm in pc["modules"]]}
                   for pc in pt["courses"]]
        tracks.append({**pt, "enrolled": pt["slug"] in u["enrolled"], "courses": courses})
    return 200, {"overlay": True, "tracks": tracks}


@route("POST", "/api/app/auth/signup", auth=False)
def signup(req):
    body = req.json()
    email, name, pw = text_field(body, "email").lower(), text_field(body, "display_name"), get_str(body, "password")
    if not email or "@" not in email or not name or not pw:
        raise ApiError(400, "E-mail, password and name are required.", "missing_fields")
    check_password_length(pw)
    if email in USERS:
        raise ApiError(409, "An account with this e-mail already exists.", "duplicate_email")
    salt, digest = hash_password(pw)
    user = USERS[email] = dict(
        email=email, salt=salt, pw_hash=digest, display_name=name, cert_name=name, confirmed=not OPTS.confirm,
        registry=False, leaderboard=False, notify_cert_anniversary=False, enrolled=[], done={}, quizzes={},
        tracks={}, cooldown_until={}, certs={}, cert_list=[])
    track = TRACKS.get(get_str(body, "track"))
    if track and track["access"] == "free":   # promo codes are always refused
        user["enrolled"].append(track["slug"])
    if OPTS.confirm:
        code = secrets.token_urlsafe(16)
        CONFIRM_CODES[code] = email
        log_confirm_link(req, email, code)
        return 202, {"pending": True}
    return 201, new_session(user)

@route("POST", "/api/app/auth/login", auth=False)
def login(req):
    body = req.json()
    user = USERS.get(text_field(body, "email").lower())
    if not user or not password_matches(user, body.get("password")):
        raise ApiError(401, "Wrong e-mail or password.")
    if not user["confirmed"]:
        code = next((c for c, e in CONFIRM_CODES.items() if e == user["email"]), None)
        if code:   # repeat the link, it may have scrolled away
            log_confirm_link(req, user["email"], code)
        return 200, {"pending": True}
    return 200, new_session(user)

@route("GET", "/api/app/auth/confirm", auth=False)
def confirm_email(req):
    email = CONFIRM_CODES.pop((req.query.get("code") or [""])[0], None)
    if not email or email not in USERS:
        raise ApiError(400, "That confirmation link is not valid.")
    USERS[email]["confirmed"] = True
    return 200, {"confirmed": True, "email": email}

@route("POST", "/api/app/auth/logout")
def logout(req):
    SESSIONS.pop(req.token, None)
    return 200, {"ok": True}


@route("GET", "/api/app/me")
def me(req):
    u = req.user
    return 200, dict(
        user={**{k: u[k] for k in ("display_name", "cert_name", "email")}, "promo": False,
              **{k: u[k] for k in SETTINGS[2:]}},
        enrolled=list(u["enrolled"]), imported=False, lessons=list(u["done"]),
        quizzes={k: dict(v) for k, v in u["quizzes"].items()},
        tracks={slug: dict(track_progress(u, slug)) for slug in TRACKS}, certs=dict(u["certs"]),
        cert_list=[{k: CERTS[c][k] for k in ("code", "track", "issued", "status")} for c in u["cert_list"]])

@route("GET", "/api/app/streaks")
def streaks(req):
    done = req.user["done"].values()
    days, now, one = {utc_day(ts) for ts in done}, today(), timedelta(days=1)
    longest = run = 0
    for d in sorted(days):
        run = run + 1 if d - one in days else 1
        longest = max(longest, run)
    current, d = 0, now if now in days else now - one   # a streak lasts until today is over
    while d in days:
        current, d = current + 1, d - one
    week = sum(utc_day(ts) >= now - timedelta(days=now.weekday()) for ts in done)
    return 200, dict(current=current, longest=longest, lessons_this_week=week, weekly_goal=WEEKLY_GOAL)


@route("POST", "/api/app/enroll")
def enroll(req):
    t, u = find_track(req.json().get("track")), req.user
    if t["slug"] not in u["enrolled"]:
        if t["access"] != "free":
            raise ApiError(403, "This track needs an active promo.")
        u["enrolled"].append(t["slug"])
    return 200, {"enrolled": list(u["enrolled"])}

@route("POST", "/api/app/promo")
def promo(req):
    req.json()
    raise ApiError(400, "That promo code is not valid.")

@route("POST", "/api/app/settings/profile")
def settings_profile(req):
    body = req.json()
    name, cert = text_field(body, "display_name"), text_field(body, "cert_name")
    if not name or not cert:
        raise ApiError(400, "Both names are required.")
    req.user.update(display_name=name, cert_name=cert)
    return 200, {k: req.user[k] for k in SETTINGS}

@route("POST", "/api/app/settings/(social|notifications)")
def settings_switches(req, which):
    body = req.json()
    for wire, stored in SWITCHES[which].items():
        if isinstance(body.get(wire), bool):
            req.user[stored] = body[wire]
    return 200, {k: req.user[k] for k in SETTINGS}

@route("POST", "/api/app/settings/password")
def settings_password(req):
    body, u = req.json(), req.user
    if not password_matches(u, body.get("current")):
        raise ApiError(403, "The current password is wrong.")
    new = get_str(body, "new")
    if new is None:
        raise ApiError(400, "The new password is missing.", "missing_fields")
    check_password_length(new)
    u["salt"], u["pw_hash"] = hash_password(new)
    # Other sessions end; this one stays signed in.
    for tok in [t for t, s in SESSIONS.items() if s["email"] == u["email"] and t != req.token]:
        del SESSIONS[tok]
    return 200, {"changed": True}


def lesson_lookup(req, *slugs):
    lid = lesson_id(*slugs)
    if lid not in LESSONS:
        raise ApiError(404, "Unknown lesson.")
    t, c, m, l = LESSONS[lid]
    check_unlocked(req.user, t, c)
    return lid, t, c, m, l

@route("GET", "/api/app/lesson/([^/]+)/([^/]+)/([^/]+)")
def lesson(req, *slugs):
    lid, t, c, m, l = lesson_lookup(req, *slugs)
    order = ORDER[t["slug"]]   # prev/next cross course borders within the track
    i = order.index({"course": c["slug"], "lesson": l["slug"]})
    return 200, dict(
        id=lid, track=t["slug"], lang=t["lang"], course_slug=c["slug"], course_title=c["title"],
        module_title=m.get("title"), title=l["title"], intro=l["intro"], minutes=l["minutes"], blocks=l["blocks"],
        check=public_q(l["check"]), practice=[public_q(p) for p in l.get("practice", [])],
        prev=order[i - 1] if i else None, next=order[i + 1] if i + 1 < len(order) else None,
        done=lid in req.user["done"])

@route("POST", "/api/app/lesson/([^/]+)/([^/]+)/([^/]+)/check")
def lesson_check(req, *slugs):
    lid, *_, l = lesson_lookup(req, *slugs)
    body = req.json()
    answer, practice = body.get("answer"), body.get("practice")
    if not is_int(answer):
        raise ApiError(400, "An answer index is required.")
    if practice is None:
        q = l["check"]
    elif is_int(practice) and 0 <= practice < len(l.get("practice", [])):
        q = l["practice"][practice]
    else:
        raise ApiError(400, "No such practice question.")
    correct = answer == q["answer"]
    if correct and practice is None and lid not in req.user["done"]:
        req.user["done"][lid] = time.time()   # the first completion counts for streaks
    return 200, {"correct": correct, "explain": q["explain"]}


@route("POST", "/api/app/paper")
def paper(req):
    body, u = req.json(), req.user
    t = find_track(body.get("track"))
    kind, course = body.get("kind"), None
    if kind == "quiz":
        if get_str(body, "course") is None:
            raise ApiError(400, "A quiz needs a course.")
        c = next((c for c in t["courses"] if c["slug"] == body["course"]), None)
        if not c:
            raise ApiError(404, "Unknown course.")
        if not c.get("quiz"):
            raise ApiError(404, "This course has no quiz.")
        check_unlocked(u, t, c)
        course, exam = c["slug"], c["quiz"]
        limit = exam["draw"] * QUIZ_SECONDS_PER_QUESTION
    elif kind in ("final", "practice"):
        if t["slug"] not in u["enrolled"]:
            raise ApiError(403, "Enrol in this track first.")
        if kind == "final":
            states = course_states(u, t)
            if any(states[c["slug"]] != "complete" for c in t["courses"] if not c.get("elective")):
                raise ApiError(403, "Finish every core course first.")
            if cooldown_left(u, t["slug"]) > 0:
                raise ApiError(403, "The final is cooling down.")
        exam = t["final"]
        limit = exam["minutes"] * 60
    else:
        raise ApiError(400, "Unknown paper kind.")
    attempts = (u["email"], kind, t["slug"], course)
    ATTEMPTS[attempts] += 1
    p = dict(paper=secrets.token_hex(16), code=f"{kind[0].upper()}-{secrets.token_hex(3).upper()}", kind=kind,
             track=t["slug"], course=course, mode=get_str(body, "mode"), attempt_no=ATTEMPTS[attempts],
             total=exam["draw"], limit_seconds=limit, expires_at=int(time.time()) + limit)
    key = random.sample(exam["bank"], exam["draw"])
    PAPERS[p["paper"]] = {**p, "email": u["email"], "key": key, "pass_pct": exam["pass_pct"], "scored": False}
    return 200, {**p, "questions": [public_q(q) for q in key]}

@route("GET", "/api/app/exam/status/([^/]+)")
def exam_status(req, track):
    slug = find_track(track)["slug"]
    return 200, {"attempts": ATTEMPTS[req.user["email"], "final", slug, None],
                 "cooldown_seconds": cooldown_left(req.user, slug)}

@route("POST", "/api/app/score")
def score(req):
    body, u = req.json(), req.user
    p = PAPERS.get(get_str(body, "paper"))
    if not p or p["email"] != u["email"]:
        raise ApiError(404, "Unknown paper.")
    if p["scored"]:
        raise ApiError(409, "This paper was already scored.")
    p["scored"] = True
    answers = body.get("answers") if isinstance(body.get("answers"), list) else []
    blurs = body.get("blurs") if is_int(body.get("blurs")) else 0
    late = time.time() > p["expires_at"] + LATE_GRACE_SECONDS
    invalidated = blurs > MAX_BLURS
    kind, slug = p["kind"], p["track"]

    review, per_domain = [], {}
    for i, q in enumerate(p["key"]):
        ok = i < len(answers) and is_int(answers[i]) and answers[i] == q["answer"]
        review.append({"correct": ok, "answer": q["answer"], "explain": q["explain"]})
        d = per_domain.setdefault(q["domain"], [0, 0])
        d[0], d[1] = d[0] + ok, d[1] + 1
    score, total = sum(r["correct"] for r in review), len(review)
    pct = pct_of(score, total)
    passed = pct >= p["pass_pct"] and not (late or invalidated)
    domains = TRACKS[slug]["domains"]
    order = [d for d in domains if d in per_domain]
    breakdown = [dict(domain=d, label=domains[d]["label"], correct=per_domain[d][0], total=per_domain[d][1],
                      pct=pct_of(*per_domain[d])) for d in order]
    missed = [dict(domain=d, label=domains[d]["label"], note=domains[d]["note"])
              for d in order if per_domain[d][0] < per_domain[d][1]]

    token = None
    if kind == "quiz" and passed:
        best = u["quizzes"].setdefault(lesson_id(slug, p["course"]), {"pct": 0, "passed": True})
        best["pct"] = max(pct, best["pct"])
    elif kind in ("final", "practice"):
        tp = track_progress(u, slug)
        if not (late or invalidated):   # only a counted attempt is a score
            tp[kind + "_pct"] = max(pct, tp[kind + "_pct"] or 0)
        if kind == "final" and passed:
            tp["final_passed"] = True
            token = secrets.token_urlsafe(24)
            PASS_TOKENS[token] = {"email": u["email"], "track": slug}
        elif kind == "final" and OPTS.cooldown > 0:
            u["cooldown_until"][slug] = time.time() + OPTS.cooldown

    message = ("This paper was invalidated." if invalidated else
               "Submitted after the time limit; the paper cannot pass." if late else
               "Passed." if passed else f"Not passed: {p['pass_pct']}% needed.")
    auto_note = (f"The exam window lost focus {blurs} times (more than {MAX_BLURS} is not allowed), "
                 "so this paper was invalidated.") if invalidated else None
    return 200, dict(
        scored=True, late=late, message=message, score=score, total=total, pct=pct, passed=passed,
        pass_pct=p["pass_pct"], flags=["late"] * late + ["invalidated"] * invalidated, mode=p["mode"], kind=kind,
        invalidated=invalidated, auto_note=auto_note, token=token, review=review, breakdown=breakdown, missed=missed)


@route("POST", "/api/app/certs/issue")
def issue(req):
    body, u = req.json(), req.user
    token = get_str(body, "token")
    grant = PASS_TOKENS.get(token)
    if not grant or grant["email"] != u["email"] or grant["track"] != body.get("track"):
        raise ApiError(400, "That pass token is not valid.")
    del PASS_TOKENS[token]
    code = None
    while not code or code in CERTS:
        code = "SA" + "".join(secrets.choice(CODE_ALPHABET) for _ in range(10))
    CERTS[code] = dict(code=code, name=u["cert_name"], track=grant["track"], issued=today().isoformat(),
                       status="valid")
    u["certs"][grant["track"]] = code
    u["cert_list"].append(code)
    return 200, {"code": code, "url": f"{req.base_url()}/verify/{code}", "status": "valid"}

@route("GET", "/api/app/verify/([^/]+)", auth=False)
def verify(req, code):
    hits = VERIFY_HITS.setdefault((req.headers.get("X-Device-Id") or "").strip() or req.client_address[0], deque())
    now = time.time()
    while hits and hits[0] <= now - VERIFY_WINDOW:
        hits.popleft()
    if len(hits) >= VERIFY_LIMIT:
        raise ApiError(429, "Too many lookups.")
    hits.append(now)
    cert = CERTS.get(code.strip().upper())
    if not cert:
        return 200, {"found": False, "status": "not_found", "valid": False}
    t = TRACKS[cert["track"]]
    return 200, dict(found=True, name=cert["name"], certificate=t["cert_name"], track=t["slug"],
                     track_name=t["name"], issued=cert["issued"], status=cert["status"],
                     valid=cert["status"] == "valid")


class Handler(BaseHTTPRequestHandler):
    """Route functions get the request's handler as `req`."""
    protocol_version = "HTTP/1.1"
    server_version = "AcademyStub/1.0"

    def json(self):
        try:
            body = json.loads(self.raw.decode("utf-8")) if self.raw.strip() else {}
        except ValueError:   # UnicodeDecodeError too
            raise ApiError(400, "The request body is not valid JSON.")
        if not isinstance(body, dict):
            raise ApiError(400, "The request body must be a JSON object.")
        return body

    def base_url(self):
        return "http://" + (self.headers.get("Host") or f"127.0.0.1:{OPTS.port}")

    def do_GET(self):
        self.user, self.token, self.headers_out = None, None, {}   # one handler serves a kept-alive connection
        try:
            length = int(self.headers.get("Content-Length") or 0)
            self.raw = self.rfile.read(length) if length > 0 else b""
            url = urlsplit(self.path)
            self.route, self.query = url.path.rstrip("/") or "/", parse_qs(url.query)
            status, body = handle(self)
        except ApiError as e:
            status, body = e.status, e.body
        except Exception as e:   # the client gets JSON even when the stub itself is broken
            print(traceback.format_exc(), flush=True)
            status, body = 500, {"message": f"Internal error: {type(e).__name__}: {e}"}
        body = body if isinstance(body, bytes) else dump(body)
        self.send_response(status)
        for k, v in self.headers_out.items():
            self.send_header(k, v)
        if status != 304:   # a 304 has no body and no entity headers
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET

    def log_message(self, fmt, *args):
        log(f"{self.client_address[0]} {fmt % args}")


def main(argv=None):
    global OPTS
    ap = argparse.ArgumentParser(description="Stand-in for the academy's API server.")
    ap.add_argument("--port", type=int, default=8787, help="port on 127.0.0.1 (0 = pick a free one)")
    ap.add_argument("--confirm", action="store_true", help="accounts must confirm their e-mail (link in the log)")
    ap.add_argument("--cooldown", type=float, default=3600, help="seconds of cooldown after a failed final")
    ap.add_argument("--content", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "content.json"))
    OPTS = ap.parse_args(argv)
    load_content(OPTS.content)
    with ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler) as server:
        OPTS.port = server.server_address[1]
        print(f"listening on http://127.0.0.1:{OPTS.port}", flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
