#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible chat provider, since no model can run here.

Answers POST /v1/chat/completions in that format. Its reply is Markdown computed from the request:
a line for each part of the user message, a text part as its text cut to one line, an image,
file, audio or video part by its type and size, so that a run shows what the module sent.
Usage: python3 stubs/chat-provider.py [PORT]   (listens on 127.0.0.1, port 8089 by default)
"""
import base64, json, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def size(data):
    return len(base64.b64decode(data.split("base64,", 1)[-1]))


def describe(part):
    kind = part.get("type")
    if kind == "text":
        return "text: " + " ".join(part["text"].split())[:200]
    body = part.get(kind, {})
    data = body.get("url") or body.get("file_data") or body.get("data") or ""
    return f"{kind}: {body.get('filename', '')} {size(data)} bytes".replace("  ", " ")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self.send_error(404)
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        lines = []
        for message in request.get("messages", []):
            if message.get("role") == "user":
                content = message["content"]
                parts = [{"type": "text", "text": content}] if isinstance(content, str) else content
                lines += ["- " + describe(part) for part in parts]
        reply = "## Received\n" + "\n".join(lines)
        body = json.dumps({
            "id": "chatcmpl-stand-in", "object": "chat.completion", "created": int(time.time()),
            "model": request.get("model"),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": reply}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
