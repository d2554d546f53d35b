"""STAND-IN for the local AI engine of Anon2 Desktop: the Python watcher `anon2.anon2_python_job`.

The real watcher runs a GLiNER PII model with PyTorch; neither the model weights nor those packages
can be had here. This stand-in keeps the same command line, lock port, control files and
request/response files, and detects personal data with small French rules. A tiny "model pass"
(capitalised first name followed by an upper-case surname) stands in for the model; its findings
are cached per text in <work-dir>/gliner-cache.json, as the real engine caches its own.
Python 3 standard library only.
"""

import argparse
import hashlib
import json
import os
import re
import shutil
import socket
import sys
import time

LOCK_HOST = "127.0.0.1"
LOCK_PORT = 12344
READY_FILE = "__anon2_python_ready__.json"
STOP_FILE = "__anon2_python_stop__.json"
REQUEST_SUFFIX = ".json.txt"
CACHE_FILE = "gliner-cache.json"

UPPER = "A-ZÀ-ÖØ-Þ"
CAP_WORD = "[" + UPPER + r"][\w'’-]*"
PARTICLE = r"(?:(?:de|du|des|la|le|les|l['’]|d['’])\s*)"
CIVILITY = r"(?:M\.|Mme|Mlle|Monsieur|Madame|Mademoiselle|Maître|Maitre|Me|Docteur|Dr|Professeur|Pr)"
LEGAL_FORM = r"(?:SARL|SASU|SAS|SA|EURL|SCI|SNC|SCP|SELARL|SCM|GIE)"
MONTHS = r"(?:janvier|février|fevrier|mars|avril|mai|juin|juillet|août|aout|septembre|octobre|novembre|décembre|decembre)"
CITY = "[" + UPPER + r"][\w'’]*(?:-[\w'’]+)*"
STREET_NAME = PARTICLE + "*" + CAP_WORD + r"(?:\s+" + PARTICLE + "*" + CAP_WORD + ")*"

# (code, pattern, group holding the value). The order is the priority when two findings overlap.
RULES = [
    ("EML", re.compile(r"[\w.+-]+@[\w-]+(?:\.[\w-]+)+"), 0),
    ("URL", re.compile(r"\b(?:https?://|www\.)[^\s<>\"]*[^\s<>\".,;:!?)]"), 0),
    ("IBA", re.compile(r"\b[A-Z]{2}\d{2}(?:\s?[A-Z0-9]{4}){2,7}(?:\s?[A-Z0-9]{1,3})?\b"), 0),
    ("IDN", re.compile(r"\b[12]\s?\d{2}\s?(?:0[1-9]|1[0-2])\s?(?:\d{2}|2[AB])\s?\d{3}\s?\d{3}(?:\s?\d{2})?\b"), 0),
    ("IDN", re.compile(r"\b\d{3}\s?\d{3}\s?\d{3}(?:\s?\d{5})?\b"), 0),
    ("TEL", re.compile(r"(?:\+33\s?[1-9]|\b0[1-9])(?:[\s.-]?\d{2}){4}\b"), 0),
    ("DAT", re.compile(r"\b(?:0?[1-9]|[12]\d|3[01])[/.-](?:0?[1-9]|1[0-2])[/.-]\d{4}\b"), 0),
    ("DAT", re.compile(r"\b(?:1er|[12]?\d|3[01])\s+" + MONTHS + r"\s+\d{4}\b", re.IGNORECASE), 0),
    ("ADR", re.compile(r"\b\d{1,4}(?:\s?(?:bis|ter))?,?\s+(?i:rue|avenue|boulevard|bd|place|chemin|allée|allee|impasse|quai|route|cours|square)\s+"
                       + STREET_NAME + r"(?:,?\s+\d{5}\s+" + CITY + ")?"), 0),
    ("ORG", re.compile(r"\b" + LEGAL_FORM + r"\s+(" + CAP_WORD + r"(?:\s+" + CAP_WORD + "){0,3})"), 0),
    ("ORG", re.compile(r"\b(" + CAP_WORD + r"(?:\s+" + CAP_WORD + "){0,3})\s+" + LEGAL_FORM + r"\b"), 0),
    ("PER", re.compile(r"\b" + CIVILITY + r"\s+(" + CAP_WORD + r"(?:\s+" + CAP_WORD + "){0,2})"), 1),
    ("LOC", re.compile(r"\b\d{5}\s+(" + CITY + ")"), 1),
]

# The model pass: "Prénom NOM". Words that open a sentence or name a register are not first names.
MODEL_PATTERN = re.compile(r"\b([" + UPPER + r"][a-zà-öø-ÿ]+(?:-[" + UPPER + r"][a-zà-öø-ÿ]+)?\s+[" + UPPER + r"]{2,}(?:[-\s][" + UPPER + r"]{2,})*)\b")
NOT_FIRST_NAMES = {"Le", "La", "Les", "Un", "Une", "Des", "Du", "De", "Au", "Aux", "En", "Et", "Ou", "Par", "Pour",
                   "Sur", "Dans", "Avec", "Ce", "Cette", "Son", "Sa", "Ses", "Article", "Société", "Numéro", "Siège"}
NOT_SURNAMES = {"SIRET", "SIREN", "IBAN", "TVA", "RCS", "NIR", "BIC", "CEDEX", "HT", "TTC"}


def log(log_file, message):
    line = time.strftime("%Y-%m-%d %H:%M:%S") + " INFO anon2_python_job " + message
    print(line, flush=True)
    if log_file:
        os.makedirs(os.path.dirname(os.path.abspath(log_file)), exist_ok=True)
        with open(log_file, "a", encoding="utf-8") as handle:
            handle.write(line + "\n")


def write_atomically(path, text):
    temp = path + ".tmp"
    with open(temp, "w", encoding="utf-8") as handle:
        handle.write(text)
    os.replace(temp, path)


def letters(index):
    """1 -> A ... 26 -> Z, 27 -> AA."""
    text = ""
    while index > 0:
        index, rest = divmod(index - 1, 26)
        text = chr(ord("A") + rest) + text
    return text


def model_pass(text):
    names = []
    for match in MODEL_PATTERN.finditer(text):
        words = match.group(1).split()
        if words[0] in NOT_FIRST_NAMES or any(word in NOT_SURNAMES for word in words[1:]):
            continue
        names.append(match.group(1))
    return names


class Watcher:
    def __init__(self, args):
        self.args = args
        self.cache_path = os.path.join(args.work_dir, CACHE_FILE)
        self.cache = self.load_cache()

    def load_cache(self):
        try:
            with open(self.cache_path, encoding="utf-8") as handle:
                return json.load(handle)
        except (OSError, ValueError):
            return {}

    def findings(self, text, codes, model_names):
        """Non-overlapping (start, end, code) spans, by rule priority then position."""
        candidates = []
        for priority, (code, pattern, group) in enumerate(RULES):
            if code in codes:
                for match in pattern.finditer(text):
                    candidates.append((priority, match.start(group), match.end(group), code))
        if "PER" in codes:
            for name in model_names:
                for match in re.finditer(re.escape(name), text):
                    candidates.append((len(RULES), match.start(), match.end(), "PER"))
        accepted = []
        for _, start, end, code in sorted(candidates):
            if start < end and all(end <= other[0] or start >= other[1] for other in accepted):
                accepted.append((start, end, code))
        return sorted(accepted)

    def handle(self, request):
        if not isinstance(request, dict) or request.get("mode") != "anon_office_nodes":
            raise ValueError("unsupported request mode")
        nodes = request["nodes"]
        codes = set(request.get("anon2Options") or [])
        pseudo = bool(request.get("doPseudoAnon", True))
        policy = "cache_only" if request.get("glinerPolicy") == "cache_only" else "full"
        texts = [node.get("text") or "" for node in nodes]

        keys = [hashlib.sha256(text.encode("utf-8")).hexdigest() for text in texts]
        model_batch = [key for key, text in zip(keys, texts) if key not in self.cache and text.strip()]
        if policy == "full" and model_batch:
            for key, text in zip(keys, texts):
                if key in model_batch:
                    self.cache[key] = model_pass(text)
            os.makedirs(self.args.work_dir, exist_ok=True)
            write_atomically(self.cache_path, json.dumps(self.cache, ensure_ascii=False))
        else:
            model_batch = []

        index = int(request.get("pseudonymStartIndex") or 1)
        reserved = {str(tag).strip("<>[]").upper() for tag in request.get("reservedPseudonymTags") or []}
        tags = {}
        mappings = []
        replaced = []
        for key, text in zip(keys, texts):
            pieces = []
            last = 0
            for start, end, code in self.findings(text, codes, self.cache.get(key, [])):
                original = text[start:end]
                if not pseudo:
                    tag = code
                elif (code, original) in tags:
                    tag = tags[(code, original)]
                else:
                    while code + "_" + letters(index) in reserved:
                        index += 1
                    tag = code + "_" + letters(index)
                    index += 1
                    reserved.add(tag)
                    tags[(code, original)] = tag
                    mappings.append({"tag": tag, "original": original})
                pieces.append(text[last:start] + "<" + tag + ">")
                last = end
            replaced.append("".join(pieces) + text[last:])

        summary = "nodes=%d glinerPolicy=%s modelBatchSize=%d entities=%d" % (
            len(nodes), policy, len(model_batch), len(mappings))
        if request.get("pseudonymization"):
            return {"nodes": replaced, "pseudonymMappings": mappings, "nextIndex": index}, summary
        return replaced, summary

    def serve_one(self, name):
        deposit = self.args.python_deposit_dir
        path = os.path.join(deposit, name)
        try:
            with open(path, encoding="utf-8") as handle:
                response, summary = self.handle(json.load(handle))
        except FileNotFoundError:
            return
        except (ValueError, KeyError, TypeError, AttributeError) as error:
            log(self.args.log_file, "request=%s ERROR %s: moved to %s" % (name, error, self.args.error_dir))
            os.makedirs(self.args.error_dir, exist_ok=True)
            shutil.move(path, os.path.join(self.args.error_dir, name))
            return
        answer = os.path.join(deposit, name[:-len(".txt")] + "_anon.txt")
        write_atomically(answer, json.dumps(response, ensure_ascii=False))
        os.remove(path)
        log(self.args.log_file, "request=%s %s" % (name, summary))

    def run(self):
        deposit = self.args.python_deposit_dir
        os.makedirs(deposit, exist_ok=True)
        write_atomically(os.path.join(deposit, READY_FILE), json.dumps({"ready": True, "pid": os.getpid()}))
        log(self.args.log_file, "ready: watching " + deposit)
        while not os.path.exists(os.path.join(deposit, STOP_FILE)):
            for name in sorted(os.listdir(deposit)):
                if name.endswith(REQUEST_SUFFIX) and not name.startswith("__anon2_python_"):
                    self.serve_one(name)
            time.sleep(self.args.poll_seconds)
        try:
            os.remove(os.path.join(deposit, READY_FILE))
        except OSError:
            pass
        log(self.args.log_file, "stop requested: watcher stopped")


def parse_args(argv):
    parser = argparse.ArgumentParser(prog="anon2_python_job")
    for option in ("--input-dir", "--output-dir", "--error-dir", "--work-dir", "--python-deposit-dir",
                   "--archive-dir", "--log-file", "--gliner-model", "--gliner-tokenizer"):
        parser.add_argument(option, required=option in ("--python-deposit-dir", "--work-dir"))
    parser.add_argument("--gliner-local-files-only", action="store_true")
    parser.add_argument("--poll-seconds", type=float, default=0.5)
    for option in ("--heartbeat-seconds", "--prepare-workers", "--gliner-workers", "--torch-threads",
                   "--torch-interop-threads"):
        parser.add_argument(option, type=float, default=0)
    args = parser.parse_args(argv)
    if args.error_dir is None:
        args.error_dir = os.path.join(args.work_dir, "errors")
    return args


def main(argv=None):
    args = parse_args(sys.argv[1:] if argv is None else argv)
    lock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    try:
        lock.bind((LOCK_HOST, LOCK_PORT))
        lock.listen(1)
    except OSError as error:
        log(args.log_file, "lock %s:%d already held (%s): another watcher runs" % (LOCK_HOST, LOCK_PORT, error))
        return 3
    try:
        Watcher(args).run()
    finally:
        lock.close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
