#!/usr/bin/env python3
# Stands in for Murmur's release feed and download site, for tries on this machine only.
# Usage: serve.py PORT [NEW_VERSION [CURRENT_VERSION [PLATFORM_KEY]]]; serves on 127.0.0.1:PORT
#   /feed.json          NEW_VERSION (default 1.1.0) with its release file's right size and sha256
#   /feed-bad.json      the same with a wrong sha256
#   /feed-current.json  CURRENT_VERSION (default 1.0.0), the version of this build
#   /murmur-NEW.bin     a made-up 3 MB release file, sent slowly so the download's progress shows
# PLATFORM_KEY (default: this JVM's os.name, "Linux") keys the feed's downloads and files.
import hashlib, json, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port = int(sys.argv[1])
new = sys.argv[2] if len(sys.argv) > 2 else "1.1.0"
current = sys.argv[3] if len(sys.argv) > 3 else "1.0.0"
key = sys.argv[4] if len(sys.argv) > 4 else "Linux"
base = f"http://127.0.0.1:{port}"
release = bytes(i % 251 for i in range(3 * 1024 * 1024))
name = f"murmur-{new}.bin"


def feed(version, sha256):
    return json.dumps({
        "version": version,
        "notes": f"Murmur {version}: a stand-in release.",
        "page": f"{base}/",
        "downloads": {key: f"{base}/{name}"},
        "files": {key: {"urls": [f"{base}/{name}"], "sha256": sha256, "size": len(release)}},
    }).encode()


pages = {
    "/feed.json": feed(new, hashlib.sha256(release).hexdigest()),
    "/feed-bad.json": feed(new, "0" * 64),
    "/feed-current.json": feed(current, hashlib.sha256(release).hexdigest()),
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = pages.get(self.path) or (release if self.path == f"/{name}" else None)
        if body is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        step = 64 * 1024
        for at in range(0, len(body), step):
            self.wfile.write(body[at:at + step])
            if body is release:
                time.sleep(0.1)


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
