"""STAND-IN for the vendor's download server of Anon2 Desktop (runtime package and version file).

The real server serves the runtime package (an embedded Windows Python with PyTorch, GLiNER and
the model weights) and `desktop/version.txt`. This local server builds, at start, a runtime
package zip with the layout that ManagedVenvInstaller and RuntimeDiagnostic check, holding
placeholder files where the real package holds Windows binaries and model weights, and serves:

  GET /runtime/anon2-runtime-v1.0.6.json   the manifest (with the zip's real sha256 and size)
  GET /runtime/anon2-runtime-v1.0.6.zip    the zip
  GET /desktop/version.txt                 the version given on the command line

Usage: python3 stubs/vendor_server.py <port> <version>     (listens on 127.0.0.1 only)
"""

import hashlib
import http.server
import io
import json
import sys
import zipfile

RUNTIME_VERSION = "v1.0.6"
ZIP_NAME = "anon2-runtime-%s.zip" % RUNTIME_VERSION
SNAPSHOT = "stand-in"

PLACEHOLDERS = [
    "python/python.exe",
    "python/msvcp140.dll",
    "python/msvcp140_1.dll",
    "python/msvcp140_2.dll",
    "python/msvcp140_atomic_wait.dll",
    "python/msvcp140_codecvt_ids.dll",
    "python/concrt140.dll",
    "python/vcomp140.dll",
    "python/vcruntime140_threads.dll",
    "python/Lib/site-packages/torch/lib/torch_cpu.dll",
    "python/Lib/site-packages/torch/lib/msvcp140.dll",
    "python/Lib/site-packages/torch/lib/msvcp140_1.dll",
    "python/Lib/site-packages/torch/lib/msvcp140_2.dll",
    "python/Lib/site-packages/torch/lib/msvcp140_atomic_wait.dll",
    "python/Lib/site-packages/torch/lib/msvcp140_codecvt_ids.dll",
    "python/Lib/site-packages/torch/lib/concrt140.dll",
    "python/Lib/site-packages/torch/lib/vcomp140.dll",
    "python/Lib/site-packages/torch/lib/vcruntime140_threads.dll",
    "python/Lib/site-packages/safetensors/_safetensors_rust.pyd",
    "python/Lib/site-packages/tokenizers/tokenizers.pyd",
    "models/huggingface/hub/models--urchade--gliner_multi_pii-v1/snapshots/%s/pytorch_model.bin" % SNAPSHOT,
    "models/huggingface/hub/models--microsoft--mdeberta-v3-base/snapshots/%s/spm.model" % SNAPSHOT,
]

TEXT_FILES = {
    "runtime-manifest.json": json.dumps({"runtimeVersion": RUNTIME_VERSION, "layout": "embedded-python"}),
    "python/python311._pth": "python311.zip\n.\nLib\\site-packages\nimport site\n",
    "models/huggingface/hub/models--urchade--gliner_multi_pii-v1/snapshots/%s/gliner_config.json" % SNAPSHOT: "{}",
    "models/huggingface/hub/models--microsoft--mdeberta-v3-base/snapshots/%s/config.json" % SNAPSHOT: "{}",
    "models/huggingface/hub/models--microsoft--mdeberta-v3-base/snapshots/%s/tokenizer_config.json" % SNAPSHOT: "{}",
}


def build_runtime_zip():
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
        archive.writestr(zipfile.ZipInfo("runtime/python/Lib/site-packages/"), "")
        for name in PLACEHOLDERS:
            archive.writestr("runtime/" + name, "stand-in placeholder: " + name + "\n")
        for name, text in TEXT_FILES.items():
            archive.writestr("runtime/" + name, text)
    return buffer.getvalue()


def make_handler(port, version, package):
    manifest = json.dumps({
        "runtimeVersion": RUNTIME_VERSION,
        "layout": "embedded-python",
        "fileName": ZIP_NAME,
        "downloadUrl": "http://127.0.0.1:%d/runtime/%s" % (port, ZIP_NAME),
        "sha256": hashlib.sha256(package).hexdigest(),
        "sizeBytes": len(package),
    }).encode("utf-8")
    routes = {
        "/runtime/anon2-runtime-%s.json" % RUNTIME_VERSION: ("application/json", manifest),
        "/runtime/" + ZIP_NAME: ("application/zip", package),
        "/desktop/version.txt": ("text/plain; charset=utf-8", (version + "\n").encode("utf-8")),
    }

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            content_type, body = routes.get(self.path, ("text/plain", None))
            self.send_response(404 if body is None else 200)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", "0" if body is None else str(len(body)))
            self.end_headers()
            if body is not None:
                self.wfile.write(body)

    return Handler


def main(argv):
    if len(argv) != 3:
        print(__doc__)
        return 2
    port, version = int(argv[1]), argv[2]
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), make_handler(port, version, build_runtime_zip()))
    print("vendor stand-in listening on http://127.0.0.1:%d (version %s)" % (port, version), flush=True)
    server.serve_forever()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
