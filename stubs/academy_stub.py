#!/usr/bin/env python3
"""Stand-in for the academy's API server (stubs/), for local runs and tests.

Start:  python3 stubs/academy_stub.py [--port 8787] [--confirm] [--cooldown SECONDS] [--content PATH]
  --port 0     picks a free port; the real one is printed as "listening on http://127.0.0.1:PORT"
  --confirm    new accounts must confirm their e-mail; the confirmation link is printed to stdout
  --cooldown   seconds of cooldown after a failed final (default 3600)
  --content    content file (default: content.json next to this script)

All state lives in memory and is gone when the process stops. The wire contract is the one the
Kotlin client (data/AcademyApi.kt) speaks. Python 3 standard library only.
"""
import argparse, hashlib, json, os, random, re, secrets, string, sys, threading, time, traceback
from collections import deque
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SESSION_SECONDS = 7 * 24 * 3600
PW_MIN, PW_MAX = 10, 200            # password length in Unicode code points
PBKDF2_ROUNDS = 100_000
QUIZ_SECONDS_PER_QUESTION = 90
LATE_GRACE_SECONDS = 2              # network slack before a paper counts as late
MAX_BLURS = 3
WEEKLY_GOAL = 5
VERIFY_LIMIT, VERIFY_WINDOW = 5, 60  # lookups per rolling window (seconds) per client
CODE_ALPHABET = string.ascii_uppercase + string.digits


def log(msg):
    print(time.strftime("%H:%M:%S"), msg, flush=True)

def dump(obj):
    """The one JSON serialisation used for every body (compact, UTF-8)."""
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode("utf-8")

def lesson_id(track, course, lesson):
    return f"{track}--{course}--{lesson}"

def utc_day(ts):
    return datetime.fromtimestamp(ts, timezone.utc).date()

def pct_of(n, total):
    """Whole-number percentage, rounded half up (4/5 -> 80, 2/3 -> 67)."""
    return (200 * n + total) // (2 * total) if total else 0

def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)   # JSON true/false are not answers

def text_field(body, key):
    v = body.get(key)
    return v.strip() if isinstance(v, str) else ""


class ApiError(Exception):
    def __init__(self, status, message, reason=None):
        super().__init__(message)
        self.status, self.message, self.reason = status, message, reason

    def body(self):
        return {"message": self.message, **({"reason": self.reason} if self.reason else {})}


def check_password_length(pw):
    if len(pw) < PW_MIN:   # len() of a str counts code points, as the contract asks
        raise ApiError(400, f"The password needs at least {PW_MIN} characters.", "password_short")
    if len(pw) > PW_MAX:
        raise ApiError(400, f"The password can have at most {PW_MAX} characters.", "password_long")

def hash_password(pw, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", pw.encode("utf-8"), salt, PBKDF2_ROUNDS)

def password_matches(user, pw):
    return isinstance(pw, str) and secrets.compare_digest(hash_password(pw, user["salt"])[1], user["pw_hash"])


# ── content ────────────────────────────────────────────────────────────────

class Content:
    """content.json plus the lookups built from it; the public catalog is serialised once here."""

    TRACK_KEYS = ("slug", "lang", "name", "short", "kicker", "pitch", "pitch_long", "cert_name", "access")
    COURSE_KEYS = ("slug", "title", "tagline", "summary", "cert_label", "difficulty", "est_minutes", "elective")

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            raw = json.load(f)
        self.tracks = {t["slug"]: t for t in raw["tracks"]}       # dicts keep catalog order
        self.lessons = {}   # lesson id -> (track, course, module, lesson)
        self.order = {}     # track slug -> lesson ids in catalog order (for prev/next)
        self.nav = {}       # lesson id -> {"course", "lesson"} as prev/next point to it
        for t in raw["tracks"]:
            order = self.order[t["slug"]] = []
            for c, m, l in ((c, m, l) for c in t["courses"] for m in c["modules"] for l in m["lessons"]):
                order.append(lesson_id(t["slug"], c["slug"], l["slug"]))
                self.lessons[order[-1]] = (t, c, m, l)
                self.nav[order[-1]] = {"course": c["slug"], "lesson": l["slug"]}
        self.seed_certs = {c["code"].upper(): dict(c) for c in raw.get("certificates", [])}
        self._validate()
        self.catalog = {"tracks": [self._public_track(t) for t in raw["tracks"]]}
        self.catalog_bytes = dump(self.catalog)
        self.etag = '"%s"' % hashlib.sha256(self.catalog_bytes).hexdigest()

    def _validate(self):
        # Fail at start-up rather than mid-exam when the content file has a slip.
        def check_q(q, where, domains=None):
            assert 2 <= len(q["choices"]) and 0 <= q["answer"] < len(q["choices"]), where
            assert domains is None or q.get("domain") in domains, f"{where}: unknown domain {q.get('domain')}"
        for t in self.tracks.values():
            for name, exam in [("final", t["final"])] + [(c["slug"], c["quiz"]) for c in t["courses"] if c.get("quiz")]:
                assert 0 < exam["draw"] <= len(exam["bank"]), f"{t['slug']} {name}: draw larger than bank"
                for i, q in enumerate(exam["bank"]):
                    check_q(q, f"{t['slug']} {name} #{i}", t["domains"])
        for lid, (_, _, _, l) in self.lessons.items():
            for q in [l["check"], *l.get("practice", [])]:
                check_q(q, lid)
        for code, cert in self.seed_certs.items():
            assert cert["track"] in self.tracks, code

    def _public_track(self, t):
        f = t["final"]
        return {**{k: t[k] for k in self.TRACK_KEYS},
                "final": {"bank": len(f["bank"]), "draw": f["draw"], "minutes": f["minutes"], "pass_pct": f["pass_pct"]},
                "courses": [self._public_course(t, c) for c in t["courses"]]}

    def _public_course(self, t, c):
        q = c.get("quiz")
        return {**{k: c[k] for k in self.COURSE_KEYS},
                "lesson_count": sum(len(m["lessons"]) for m in c["modules"]),
                "quiz": {"draw": q["draw"], "pass_pct": q["pass_pct"], "pool": len(q["bank"])} if q else None,
                "modules": [{"title": m["title"],
                             "lessons": [{"slug": l["slug"], "id": lesson_id(t["slug"], c["slug"], l["slug"]),
                                          "title": l["title"], "minutes": l["minutes"]} for l in m["lessons"]]}
                            for m in c["modules"]]}

    def track(self, slug):
        if isinstance(slug, str) and slug in self.tracks:
            return self.tracks[slug]
        raise ApiError(404, "Unknown track.")

    def course(self, track, slug):
        for c in track["courses"]:
            if c["slug"] == slug:
                return c
        raise ApiError(404, "Unknown course.")

def public_q(q):
    return {"q": q["q"], "choices": q["choices"]}


# ── request plumbing ───────────────────────────────────────────────────────

class Request:
    def __init__(self, method, path, query, headers, raw, client, host):
        self.method, self.path, self.query, self.headers = method, path, query, headers
        self.raw, self.client, self.host = raw, client, host
        self.user = self.token = None

    def json(self):
        try:
            body = json.loads(self.raw.decode("utf-8")) if self.raw.strip() else {}
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "The request body is not valid JSON.")
        if not isinstance(body, dict):
            raise ApiError(400, "The request body must be a JSON object.")
        return body


class Raw:
    """A ready-made response (catalog bytes, 304) that bypasses JSON serialisation."""
    def __init__(self, status, body=b"", headers=None):
        self.status, self.body, self.headers = status, body, headers or {}


ROUTES = []


def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), fn, auth))
        return fn
    return deco


# ── the application ───────────────────────────────────────────────────────

class Academy:
    def __init__(self, content, confirm=False, cooldown=3600):
        self.content, self.confirm, self.cooldown = content, confirm, cooldown
        self.lock = threading.Lock()   # one lock: the stub favours simplicity over throughput
        self.users = {}                # e-mail (lower case) -> user dict
        self.sessions = {}             # token -> {"email", "expires_at"}
        self.confirm_codes = {}        # code -> e-mail
        self.papers = {}               # paper id -> paper (answer key stays here)
        self.pass_tokens = {}          # one-time token -> {"email", "track"}
        self.certs = dict(content.seed_certs)   # code -> {"code","name","track","issued","status"}
        self.verify_hits = {}          # client key -> deque of timestamps
        self.port = 0

    # -- dispatch --
    def handle(self, req):
        known_path = False
        for method, rx, fn, auth in ROUTES:
            m = rx.match(req.path)
            known_path = known_path or bool(m)
            if m and method == req.method:
                with self.lock:
                    if auth:
                        self.authenticate(req)
                    return fn(self, req, *[unquote(g) for g in m.groups()])
        raise ApiError(405, "Method not allowed.") if known_path else ApiError(404, "Not found.")

    def authenticate(self, req):
        h = req.headers.get("Authorization") or ""
        token = h[7:].strip() if h[:7].lower() == "bearer " else ""
        s = self.sessions.get(token)
        if s and s["expires_at"] <= time.time():   # expired: forget it
            del self.sessions[token]
            s = None
        if not s or s["email"] not in self.users:
            raise ApiError(401, "Session expired.")
        req.user, req.token = self.users[s["email"]], token

    def base_url(self, req):
        return "http://" + (req.host or f"127.0.0.1:{self.port}")

    def new_session(self, user):
        token = secrets.token_urlsafe(32)
        expires = int(time.time()) + SESSION_SECONDS
        self.sessions[token] = {"email": user["email"], "expires_at": expires}
        return {"token": token, "expires_at": expires, "pending": False}

    # -- progress helpers --
    def course_complete(self, user, track, course):
        if any(lesson_id(track["slug"], course["slug"], l["slug"]) not in user["done"]
               for m in course["modules"] for l in m["lessons"]):
            return False
        q = user["quizzes"].get(f"{track['slug']}--{course['slug']}")
        return not course.get("quiz") or bool(q and q["passed"])

    def course_states(self, user, track):
        """Overlay rules: nothing open unless enrolled; core courses open in order; electives open."""
        states, prev_core_done = {}, True
        enrolled = track["slug"] in user["enrolled"]
        for c in track["courses"]:
            complete = self.course_complete(user, track, c)
            if not enrolled:
                st = "locked"
            elif c.get("elective"):
                st = "complete" if complete else "open"
            else:
                st = ("complete" if complete else "open") if prev_core_done else "locked"
                prev_core_done = st == "complete"
            states[c["slug"]] = st
        return states

    def track_progress(self, user, slug):
        return user["tracks"].setdefault(slug, {"final_passed": False, "final_pct": None, "practice_pct": None})

    def cooldown_left(self, user, slug):
        return max(0, int(user["cooldown_until"].get(slug, 0) - time.time() + 0.999))

    def count_papers(self, user, kind, track, course=None):
        return sum(1 for p in self.papers.values()
                   if (p["email"], p["kind"], p["track"], p["course"]) == (user["email"], kind, track, course))

    @staticmethod
    def settings_map(user):
        return {k: user[k] for k in ("display_name", "cert_name", "registry", "leaderboard", "notify_cert_anniversary")}

    # -- catalog --
    @route("GET", "/api/app/catalog", auth=False)
    def catalog(self, req):
        etag = self.content.etag
        inm = req.headers.get("If-None-Match")
        if inm:
            tags = {t.strip().removeprefix("W/").strip('"') for t in inm.split(",")}
            if etag.strip('"') in tags or "*" in tags:
                return Raw(304, b"", {"ETag": etag})
        return Raw(200, self.content.catalog_bytes, {"ETag": etag, "Cache-Control": "no-cache"})

    @route("GET", "/api/app/catalog/mine")
    def catalog_mine(self, req):
        user, tracks = req.user, []
        for pt in self.content.catalog["tracks"]:
            t = self.content.tracks[pt["slug"]]
            states = self.course_states(user, t)
            courses = [{**pc, "state": states[pc["slug"]],
                        "modules": [{**pm, "lessons": [{**pl, "done": pl["id"] in user["done"]} for pl in pm["lessons"]]}
                                    for pm in pc["modules"]]}
                       for pc in pt["courses"]]
            tracks.append({**pt, "enrolled": t["slug"] in user["enrolled"], "courses": courses})
        return 200, {"overlay": True, "tracks": tracks}

    # -- auth --
    @route("POST", "/api/app/auth/signup", auth=False)
    def signup(self, req):
        body = req.json()
        email, name, pw = text_field(body, "email").lower(), text_field(body, "display_name"), body.get("password")
        if not email or "@" not in email or not name or not isinstance(pw, str) or not pw:
            raise ApiError(400, "E-mail, password and name are required.", "missing_fields")
        check_password_length(pw)
        if email in self.users:
            raise ApiError(409, "An account with this e-mail already exists.", "duplicate_email")
        salt, digest = hash_password(pw)
        user = {"email": email, "salt": salt, "pw_hash": digest, "display_name": name, "cert_name": name,
                "confirmed": not self.confirm, "registry": False, "leaderboard": False,
                "notify_cert_anniversary": False, "enrolled": [], "done": {}, "quizzes": {}, "tracks": {},
                "cooldown_until": {}, "certs": {}, "cert_list": []}
        track = self.content.tracks.get(body.get("track")) if isinstance(body.get("track"), str) else None
        # Any promo code is refused (the stub knows none), so only a free track is enrolled here.
        if track and track["access"] == "free":
            user["enrolled"].append(track["slug"])
        self.users[email] = user
        log(f"signup {email} enrolled={user['enrolled']}")
        if self.confirm:
            code = secrets.token_urlsafe(16)
            self.confirm_codes[code] = email
            log(f"confirm {email}: {self.base_url(req)}/api/app/auth/confirm?code={code}")
            return 202, {"pending": True}
        return 201, self.new_session(user)

    @route("POST", "/api/app/auth/login", auth=False)
    def login(self, req):
        body = req.json()
        user = self.users.get(text_field(body, "email").lower())
        pw = body.get("password")
        if not user or not password_matches(user, pw):
            raise ApiError(401, "Wrong e-mail or password.")
        if not user["confirmed"]:
            code = next((c for c, e in self.confirm_codes.items() if e == user["email"]), None)
            if code:   # repeat the link: the first one may have scrolled away
                log(f"confirm {user['email']}: {self.base_url(req)}/api/app/auth/confirm?code={code}")
            return 200, {"pending": True}
        return 200, self.new_session(user)

    @route("GET", "/api/app/auth/confirm", auth=False)
    def confirm_email(self, req):
        code = (req.query.get("code") or [""])[0]
        email = self.confirm_codes.pop(code, None)
        if not email or email not in self.users:
            raise ApiError(400, "That confirmation link is not valid.")
        self.users[email]["confirmed"] = True
        log(f"confirmed {email}")
        return 200, {"confirmed": True, "email": email}

    @route("POST", "/api/app/auth/logout")
    def logout(self, req):
        self.sessions.pop(req.token, None)
        return 200, {"ok": True}

    # -- me / streaks --
    @route("GET", "/api/app/me")
    def me(self, req):
        u = req.user
        return 200, {
            "user": {"display_name": u["display_name"], "cert_name": u["cert_name"], "email": u["email"],
                     "promo": False, "registry": u["registry"], "leaderboard": u["leaderboard"],
                     "notify_cert_anniversary": u["notify_cert_anniversary"]},
            "enrolled": list(u["enrolled"]), "imported": False,
            "lessons": [lid for lid in u["done"]],
            "quizzes": {k: dict(v) for k, v in u["quizzes"].items()},
            "tracks": {slug: dict(self.track_progress(u, slug)) for slug in self.content.tracks},
            "certs": dict(u["certs"]),
            "cert_list": [{k: self.certs[c][k] for k in ("code", "track", "issued", "status")} for c in u["cert_list"]],
        }

    @route("GET", "/api/app/streaks")
    def streaks(self, req):
        days = {utc_day(ts) for ts in req.user["done"].values()}
        today = datetime.now(timezone.utc).date()
        longest, run, prev = 0, 0, None
        for d in sorted(days):
            run = run + 1 if prev and d - prev == timedelta(days=1) else 1
            longest, prev = max(longest, run), d
        current, d = 0, today if today in days else today - timedelta(days=1)
        while d in days:   # a streak still counts until today is over, so it may end yesterday
            current, d = current + 1, d - timedelta(days=1)
        monday = today - timedelta(days=today.weekday())
        week = sum(1 for ts in req.user["done"].values() if utc_day(ts) >= monday)
        return 200, {"current": current, "longest": longest, "lessons_this_week": week, "weekly_goal": WEEKLY_GOAL}

    # -- enrolment / promo --
    @route("POST", "/api/app/enroll")
    def enroll(self, req):
        t = self.content.track(req.json().get("track"))
        if t["slug"] not in req.user["enrolled"]:
            if t["access"] != "free":   # user promo is never active in the stub
                raise ApiError(403, "This track needs an active promo.")
            req.user["enrolled"].append(t["slug"])
            log(f"enroll {req.user['email']} {t['slug']}")
        return 200, {"enrolled": list(req.user["enrolled"])}

    @route("POST", "/api/app/promo")
    def promo(self, req):
        req.json()
        raise ApiError(400, "That promo code is not valid.")

    # -- settings --
    @route("POST", "/api/app/settings/profile")
    def settings_profile(self, req):
        body = req.json()
        name, cert = text_field(body, "display_name"), text_field(body, "cert_name")
        if not name or not cert:
            raise ApiError(400, "Both names are required.")
        req.user.update(display_name=name, cert_name=cert)
        return 200, self.settings_map(req.user)

    def set_switches(self, req, fields):
        body = req.json()
        for wire, stored in fields.items():
            if isinstance(body.get(wire), bool):   # absent or non-bool keys keep their value
                req.user[stored] = body[wire]
        return 200, self.settings_map(req.user)

    @route("POST", "/api/app/settings/social")
    def settings_social(self, req):
        return self.set_switches(req, {"registry": "registry", "leaderboard": "leaderboard"})

    @route("POST", "/api/app/settings/notifications")
    def settings_notifications(self, req):
        return self.set_switches(req, {"cert_anniversary": "notify_cert_anniversary"})

    @route("POST", "/api/app/settings/password")
    def settings_password(self, req):
        body, u = req.json(), req.user
        cur, new = body.get("current"), body.get("new")
        if not password_matches(u, cur):
            raise ApiError(403, "The current password is wrong.")
        if not isinstance(new, str):
            raise ApiError(400, "The new password is missing.", "missing_fields")
        check_password_length(new)
        u["salt"], u["pw_hash"] = hash_password(new)
        # Other sessions end with the old password; the one making the change stays signed in.
        for tok in [t for t, s in self.sessions.items() if s["email"] == u["email"] and t != req.token]:
            del self.sessions[tok]
        return 200, {"changed": True}

    # -- lessons --
    def lesson_lookup(self, req, track, course, lesson):
        lid = lesson_id(track, course, lesson)
        if lid not in self.content.lessons:
            raise ApiError(404, "Unknown lesson.")
        t, c, m, l = self.content.lessons[lid]
        if self.course_states(req.user, t)[c["slug"]] == "locked":
            raise ApiError(403, "This course is locked.")
        return lid, t, c, m, l

    @route("GET", "/api/app/lesson/([^/]+)/([^/]+)/([^/]+)")
    def lesson(self, req, track, course, lesson):
        lid, t, c, m, l = self.lesson_lookup(req, track, course, lesson)
        order = self.content.order[t["slug"]]   # crosses course borders within the track
        i = order.index(lid)
        prev = self.content.nav[order[i - 1]] if i > 0 else None
        nxt = self.content.nav[order[i + 1]] if i + 1 < len(order) else None
        return 200, {"id": lid, "track": t["slug"], "lang": t["lang"], "course_slug": c["slug"],
                     "course_title": c["title"], "module_title": m.get("title"), "title": l["title"],
                     "intro": l["intro"], "minutes": l["minutes"], "blocks": l["blocks"],
                     "check": public_q(l["check"]), "practice": [public_q(p) for p in l.get("practice", [])],
                     "prev": prev, "next": nxt, "done": lid in req.user["done"]}

    @route("POST", "/api/app/lesson/([^/]+)/([^/]+)/([^/]+)/check")
    def lesson_check(self, req, track, course, lesson):
        lid, t, c, m, l = self.lesson_lookup(req, track, course, lesson)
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
            req.user["done"][lid] = time.time()   # first completion date feeds streaks and the week count
            log(f"lesson done {req.user['email']} {lid}")
        return 200, {"correct": correct, "explain": q["explain"]}

    # -- exams --
    @route("POST", "/api/app/paper")
    def paper(self, req):
        body, u = req.json(), req.user
        t = self.content.track(body.get("track"))
        kind, mode = body.get("kind"), body.get("mode") if isinstance(body.get("mode"), str) else None
        course = None
        if kind == "quiz":
            if not isinstance(body.get("course"), str):
                raise ApiError(400, "A quiz needs a course.")
            c = self.content.course(t, body["course"])
            if not c.get("quiz"):
                raise ApiError(404, "This course has no quiz.")
            if self.course_states(u, t)[c["slug"]] == "locked":
                raise ApiError(403, "This course is locked.")
            course, bank, draw = c["slug"], c["quiz"]["bank"], c["quiz"]["draw"]
            limit, pass_pct = draw * QUIZ_SECONDS_PER_QUESTION, c["quiz"]["pass_pct"]
        elif kind in ("final", "practice"):
            if t["slug"] not in u["enrolled"]:
                raise ApiError(403, "Enrol in this track first.")
            if kind == "final":
                states = self.course_states(u, t)
                if any(states[c["slug"]] != "complete" for c in t["courses"] if not c.get("elective")):
                    raise ApiError(403, "Finish every core course first.")
                if self.cooldown_left(u, t["slug"]) > 0:
                    raise ApiError(403, "The final is cooling down.")
            f = t["final"]
            bank, draw, limit, pass_pct = f["bank"], f["draw"], f["minutes"] * 60, f["pass_pct"]
        else:
            raise ApiError(400, "Unknown paper kind.")
        attempt = 1 + self.count_papers(u, kind, t["slug"], course)
        now = int(time.time())
        p = {"paper": secrets.token_hex(16), "code": f"{kind[0].upper()}-{secrets.token_hex(3).upper()}",
             "kind": kind, "track": t["slug"], "course": course, "mode": mode, "attempt_no": attempt,
             "total": draw, "limit_seconds": limit, "expires_at": now + limit}
        self.papers[p["paper"]] = {**p, "email": u["email"], "key": random.sample(bank, draw),
                                   "pass_pct": pass_pct, "scored": False}
        log(f"paper {u['email']} {kind} {t['slug']} {course or ''} #{attempt} {p['code']}")
        return 200, {**p, "questions": [public_q(q) for q in self.papers[p["paper"]]["key"]]}

    @route("GET", "/api/app/exam/status/([^/]+)")
    def exam_status(self, req, track):
        t = self.content.track(track)
        return 200, {"attempts": self.count_papers(req.user, "final", t["slug"]),
                     "cooldown_seconds": self.cooldown_left(req.user, t["slug"])}

    @route("POST", "/api/app/score")
    def score(self, req):
        body, u = req.json(), req.user
        p = self.papers.get(body.get("paper")) if isinstance(body.get("paper"), str) else None
        if not p or p["email"] != u["email"]:
            raise ApiError(404, "Unknown paper.")
        if p["scored"]:
            raise ApiError(409, "This paper was already scored.")
        p["scored"] = True
        answers = body.get("answers") if isinstance(body.get("answers"), list) else []
        blurs = body.get("blurs") if is_int(body.get("blurs")) else 0
        t = self.content.tracks[p["track"]]
        late = time.time() > p["expires_at"] + LATE_GRACE_SECONDS
        invalidated = blurs > MAX_BLURS

        review, per_domain, score = [], {}, 0
        for i, q in enumerate(p["key"]):
            given = answers[i] if i < len(answers) and is_int(answers[i]) else None
            ok = given == q["answer"]
            score += ok
            review.append({"correct": ok, "answer": q["answer"], "explain": q["explain"]})
            d = per_domain.setdefault(q["domain"], [0, 0])
            d[0], d[1] = d[0] + ok, d[1] + 1
        total, pct = len(p["key"]), pct_of(score, len(p["key"]))
        passed = pct >= p["pass_pct"] and not late and not invalidated
        domains = t["domains"]
        order = [d for d in domains if d in per_domain]   # content order, only domains on this paper
        breakdown = [{"domain": d, "label": domains[d]["label"], "correct": per_domain[d][0],
                      "total": per_domain[d][1], "pct": pct_of(*per_domain[d])} for d in order]
        missed = [{"domain": d, "label": domains[d]["label"], "note": domains[d]["note"]}
                  for d in order if per_domain[d][0] < per_domain[d][1]]
        flags = (["late"] if late else []) + (["invalidated"] if invalidated else [])

        token, slug = None, p["track"]   # progress updates per kind
        if p["kind"] == "quiz" and passed:
            key = f"{slug}--{p['course']}"
            best = u["quizzes"].get(key)
            u["quizzes"][key] = {"pct": max(pct, best["pct"] if best else 0), "passed": True}
        elif p["kind"] == "final":
            tp = self.track_progress(u, slug)
            tp["final_pct"] = max(pct, tp["final_pct"] or 0)
            if passed:
                tp["final_passed"] = True
                token = secrets.token_urlsafe(24)
                self.pass_tokens[token] = {"email": u["email"], "track": slug}
            elif self.cooldown > 0:
                u["cooldown_until"][slug] = time.time() + self.cooldown
        elif p["kind"] == "practice":
            tp = self.track_progress(u, slug)
            tp["practice_pct"] = max(pct, tp["practice_pct"] or 0)

        message = ("This paper was invalidated." if invalidated else
                   "Submitted after the time limit; the paper cannot pass." if late else
                   "Passed." if passed else f"Not passed: {p['pass_pct']}% needed.")
        auto_note = (f"The exam window lost focus {blurs} times (more than {MAX_BLURS} is not allowed), "
                     "so this paper was invalidated.") if invalidated else None
        log(f"score {u['email']} {p['kind']} {p['code']} {score}/{total} passed={passed} flags={flags}")
        return 200, {"scored": True, "late": late, "message": message, "score": score, "total": total, "pct": pct,
                     "passed": passed, "pass_pct": p["pass_pct"], "flags": flags, "mode": p["mode"], "kind": p["kind"],
                     "invalidated": invalidated, "auto_note": auto_note, "token": token,
                     "review": review, "breakdown": breakdown, "missed": missed}

    # -- certificates --
    @route("POST", "/api/app/certs/issue")
    def issue(self, req):
        body, u = req.json(), req.user
        token = body.get("token") if isinstance(body.get("token"), str) else ""
        grant = self.pass_tokens.get(token)
        if not grant or grant["email"] != u["email"] or grant["track"] != body.get("track"):
            raise ApiError(400, "That pass token is not valid.")
        del self.pass_tokens[token]   # one-time
        code = None
        while not code or code in self.certs:
            code = "SA" + "".join(secrets.choice(CODE_ALPHABET) for _ in range(10))
        # The holder name is fixed at issue time, as printed on the certificate.
        self.certs[code] = {"code": code, "name": u["cert_name"], "track": grant["track"],
                            "issued": datetime.now(timezone.utc).date().isoformat(), "status": "valid"}
        u["certs"][grant["track"]] = code
        u["cert_list"].append(code)
        log(f"issued {code} to {u['email']} for {grant['track']}")
        return 200, {"code": code, "url": f"{self.base_url(req)}/verify/{code}", "status": "valid"}

    @route("GET", "/api/app/verify/([^/]+)", auth=False)
    def verify(self, req, code):
        key = (req.headers.get("X-Device-Id") or "").strip() or req.client
        hits, now = self.verify_hits.setdefault(key, deque()), time.time()
        while hits and hits[0] <= now - VERIFY_WINDOW:
            hits.popleft()
        if len(hits) >= VERIFY_LIMIT:
            raise ApiError(429, "Too many lookups.")
        hits.append(now)
        cert = self.certs.get(code.strip().upper())
        if not cert:
            return 200, {"found": False, "status": "not_found", "valid": False}
        t = self.content.tracks[cert["track"]]
        return 200, {"found": True, "name": cert["name"], "certificate": t["cert_name"], "track": t["slug"],
                     "track_name": t["name"], "issued": cert["issued"], "status": cert["status"],
                     "valid": cert["status"] == "valid"}


# ── HTTP server ───────────────────────────────────────────────────────────

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "AcademyStub/1.0"
    app: Academy = None

    def do_GET(self):
        self.dispatch()

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def dispatch(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length > 0 else b""
            url = urlsplit(self.path)
            req = Request(self.command, url.path.rstrip("/") or "/", parse_qs(url.query), self.headers, raw,
                          self.client_address[0], self.headers.get("Host"))
            result = self.app.handle(req)
        except ApiError as e:
            result = e.status, e.body()
        except Exception as e:   # the client gets JSON even when the stub itself is broken
            traceback.print_exc(file=sys.stdout)
            sys.stdout.flush()
            result = 500, {"message": f"Internal error: {type(e).__name__}: {e}"}
        if not isinstance(result, Raw):
            result = Raw(result[0], dump(result[1]))
        self.send_response(result.status)
        for k, v in result.headers.items():
            self.send_header(k, v)
        if result.status != 304:   # a 304 carries no body and no entity headers
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(result.body)))
        self.end_headers()
        if result.status != 304:
            self.wfile.write(result.body)

    def log_message(self, fmt, *args):
        log(f"{self.client_address[0]} {fmt % args}")


def main(argv=None):
    ap = argparse.ArgumentParser(description="Stand-in for the academy's API server.")
    ap.add_argument("--port", type=int, default=8787, help="port on 127.0.0.1 (0 = pick a free one)")
    ap.add_argument("--confirm", action="store_true", help="new accounts must confirm their e-mail")
    ap.add_argument("--cooldown", type=float, default=3600, help="seconds of cooldown after a failed final")
    ap.add_argument("--content", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "content.json"),
                    help="content file (default: content.json next to this script)")
    args = ap.parse_args(argv)
    app = Academy(Content(args.content), confirm=args.confirm, cooldown=args.cooldown)
    Handler.app = app
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    app.port = server.server_address[1]
    log(f"content {args.content}: {len(app.content.tracks)} tracks, {len(app.content.lessons)} lessons; "
        f"confirm={'on' if args.confirm else 'off'} cooldown={args.cooldown:g}s")
    print(f"listening on http://127.0.0.1:{app.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
