#!/usr/bin/env python3
"""Fails the build when the hand-kept R.java and aapt's table give one resource two ids, or when
the code names a resource that the table lacks."""
import os, re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r"class (\w+) ", line)
        if m: cls = m.group(1)
        m = re.search(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and cls: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
kept, linked = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{c}.{n}: R.java 0x{kept[(c, n)]:08x}, table 0x{v:08x}" for (c, n), v in linked.items() if (c, n) in kept and kept[(c, n)] != v]
used = set()
for root in ("src/main/java", "stubs/java"):
    for d, _, files in os.walk(root):
        for f in files:
            if f.endswith(".kt"):
                used.update(re.findall(r"\bR\.(\w+)\.(\w+)", open(os.path.join(d, f)).read()))
missing = sorted(f"R.{c}.{n}" for c, n in used if (c, n) not in linked)
if missing: print("resources the code uses but the table lacks: " + ", ".join(missing))
if bad: print("\n".join(bad))
sys.exit(1 if bad or (missing and not os.environ.get("ALLOW_MISSING_RES")) else 0)
