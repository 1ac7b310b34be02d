#!/usr/bin/env python3
"""Stand-in for an Aliyun OSS endpoint and an STS token server, for AliOSSPlugin on this machine.

Serves, path-style (/bucket/key, as the SDK addresses an IP endpoint), what the OSS Android SDK's
calls need: PUT object, GET (with Range), HEAD, and the multipart calls behind resumableUpload
(InitiateMultipartUpload, UploadPart, ListParts, CompleteMultipartUpload, AbortMultipartUpload).
Objects are stored on disk under --dir and every answer comes from what is stored there. GET /sts
issues fresh temporary credentials in the JSON the app reads (AccessKeyId, AccessKeySecret,
SecurityToken, Expiration).

Not checked: signatures, tokens, presigned URL expiry, ACLs (an object's x-oss-object-acl is only
stored with it and answered) and Content-MD5. Every bucket exists.

    python3 stubs/oss-server/oss_server.py [--port 9000] [--dir target/oss-data]

Prints "listening on 127.0.0.1:PORT" once ready (--port 0 picks a free port).
"""
import argparse, datetime, email.utils, hashlib, json, os, secrets, shutil
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.etree import ElementTree
from xml.sax.saxutils import escape

ROOT = None


def fields(**values):
    return "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in values.items())


def xml(tag, inner):
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<%s>%s</%s>' % (tag, inner, tag)).encode()


def md5(data):
    return hashlib.md5(data).hexdigest().upper()


def stored_headers(headers):
    return {k.lower(): v for k, v in headers.items()
            if k.lower().startswith("x-oss-meta-") or k.lower() in ("content-type", "x-oss-object-acl")}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body=b"", headers=None, length=None):
        self.send_response(status)
        self.send_header("x-oss-request-id", secrets.token_hex(12).upper())
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body) if length is None else length))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def error(self, status, code, message):
        self.answer(status, xml("Error", fields(Code=code, Message=message, RequestId="", HostId="")),
                    {"Content-Type": "application/xml"})

    def parse(self):
        url = urlsplit(self.path)
        self.query = parse_qs(url.query, keep_blank_values=True)
        parts = unquote(url.path).lstrip("/").split("/", 1)
        self.bucket, self.key = parts[0], parts[1] if len(parts) > 1 else ""
        self.file = os.path.join(ROOT, self.bucket, self.key)
        self.meta = os.path.join(ROOT, ".meta", self.bucket, self.key + ".json")
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n else b""
        if not self.key and not (self.command == "GET" and self.bucket == "sts"):
            self.error(400, "InvalidArgument", "an object key is needed")
            return False
        return True

    def upload_dir(self):
        d = os.path.join(ROOT, ".uploads", os.path.basename(self.query["uploadId"][0]))
        if not os.path.isdir(d):
            self.error(404, "NoSuchUpload", "The specified upload does not exist.")
            return None
        return d

    def store(self, data, headers, etag):
        for path in (self.file, self.meta):
            os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(self.file, "wb") as f:
            f.write(data)
        with open(self.meta, "w") as f:
            json.dump(dict(headers, etag=etag), f)

    def do_PUT(self):
        if not self.parse():
            return
        if "uploadId" in self.query:  # UploadPart
            d = self.upload_dir()
            if d:
                with open(os.path.join(d, str(int(self.query["partNumber"][0]))), "wb") as f:
                    f.write(self.body)
                self.answer(200, headers={"ETag": '"%s"' % md5(self.body)})
        else:  # PutObject
            etag = '"%s"' % md5(self.body)
            self.store(self.body, stored_headers(self.headers), etag)
            self.answer(200, headers={"ETag": etag})

    def do_POST(self):
        if not self.parse():
            return
        if "uploads" in self.query:  # InitiateMultipartUpload
            upload_id = secrets.token_hex(16).upper()
            d = os.path.join(ROOT, ".uploads", upload_id)
            os.makedirs(d)
            with open(os.path.join(d, "headers.json"), "w") as f:
                json.dump(stored_headers(self.headers), f)
            self.answer(200, xml("InitiateMultipartUploadResult", fields(Bucket=self.bucket, Key=self.key,
                                 UploadId=upload_id)), {"Content-Type": "application/xml"})
        elif "uploadId" in self.query:  # CompleteMultipartUpload: joins the listed parts in order
            d = self.upload_dir()
            if not d:
                return
            numbers = [int(p.findtext("PartNumber")) for p in ElementTree.fromstring(self.body).iter("Part")]
            if not all(os.path.isfile(os.path.join(d, str(n))) for n in numbers):
                return self.error(400, "InvalidPart", "One or more of the specified parts could not be found.")
            parts = []
            for n in sorted(numbers):
                with open(os.path.join(d, str(n)), "rb") as f:
                    parts.append(f.read())
            with open(os.path.join(d, "headers.json")) as f:
                headers = json.load(f)
            etag = '"%s-%d"' % (md5(b"".join(hashlib.md5(p).digest() for p in parts)), len(parts))
            self.store(b"".join(parts), headers, etag)
            shutil.rmtree(d)
            self.answer(200, xml("CompleteMultipartUploadResult", fields(
                Location="/%s/%s" % (self.bucket, self.key), Bucket=self.bucket, Key=self.key, ETag=etag)),
                        {"Content-Type": "application/xml"})
        else:
            self.error(400, "InvalidArgument", "unsupported POST")

    def do_DELETE(self):
        if not self.parse():
            return
        if "uploadId" in self.query:  # AbortMultipartUpload
            d = self.upload_dir()
            if d:
                shutil.rmtree(d)
                self.answer(204)
        else:
            self.error(400, "InvalidArgument", "unsupported DELETE")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        if not self.parse():
            return
        if self.bucket == "sts" and not self.key:  # STS: fresh temporary credentials for an hour
            expiration = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(hours=1)
            token = {"StatusCode": 200, "AccessKeyId": "STS." + secrets.token_hex(8),
                     "AccessKeySecret": secrets.token_hex(16), "SecurityToken": secrets.token_hex(32),
                     "Expiration": expiration.strftime("%Y-%m-%dT%H:%M:%SZ")}
            return self.answer(200, json.dumps(token).encode(), {"Content-Type": "application/json"})
        if "uploadId" in self.query:  # ListParts
            d = self.upload_dir()
            if not d:
                return
            numbers = sorted(int(n) for n in os.listdir(d) if n.isdigit())
            parts = ""
            for n in numbers:
                path = os.path.join(d, str(n))
                with open(path, "rb") as f:
                    etag = '"%s"' % md5(f.read())
                modified = datetime.datetime.fromtimestamp(os.path.getmtime(path), datetime.timezone.utc)
                parts += "<Part>%s</Part>" % fields(PartNumber=n, LastModified=modified.strftime(
                    "%Y-%m-%dT%H:%M:%S.000Z"), ETag=etag, Size=os.path.getsize(path))
            return self.answer(200, xml("ListPartsResult", fields(
                Bucket=self.bucket, Key=self.key, UploadId=self.query["uploadId"][0], PartNumberMarker=0,
                NextPartNumberMarker=numbers[-1] if numbers else 0, MaxParts=1000, IsTruncated="false") + parts),
                {"Content-Type": "application/xml"})
        if not os.path.isfile(self.file):
            return self.error(404, "NoSuchKey", "The specified key does not exist.")
        with open(self.meta) as f:
            meta = json.load(f)
        with open(self.file, "rb") as f:
            data = f.read()
        headers = {k: v for k, v in meta.items() if k != "etag"}
        headers.setdefault("content-type", "application/octet-stream")
        headers.update({"ETag": meta["etag"], "Accept-Ranges": "bytes",
                        "Last-Modified": email.utils.formatdate(os.path.getmtime(self.file), usegmt=True)})
        status, size = 200, len(data)
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes=") and "," not in rng:  # an unusable range gets the whole object, as OSS does
            first, _, last = rng[6:].partition("-")
            start, end = (int(first), int(last) if last else size - 1) if first else (size - int(last or 0), size - 1)
            end = min(end, size - 1)
            if 0 <= start <= end:
                status, data = 206, data[start:end + 1]
                headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
        self.answer(status, data, headers, len(data))


def main():
    global ROOT
    parser = argparse.ArgumentParser(description="OSS + STS stand-in")
    parser.add_argument("--port", type=int, default=9000)
    parser.add_argument("--dir", default="target/oss-data")
    args = parser.parse_args()
    ROOT = os.path.abspath(args.dir)
    os.makedirs(ROOT, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
