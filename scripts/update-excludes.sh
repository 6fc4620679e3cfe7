#!/usr/bin/env bash
# Rewrites the compiler excludes in pom.xml from scripts/in-build.txt: every first-commit source
# file not listed there is excluded.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
first=$(git rev-list --max-parents=0 HEAD | tail -n 1)
list=$(git ls-tree -r --name-only "$first" -- src/main/java | sed 's#^src/main/java/##' | grep '\.java$' | sort \
    | { grep -vxF -f scripts/in-build.txt || true; } | sed 's#.*#            <exclude>&</exclude>#')
python3 - "$root/pom.xml" "$list" <<'PY'
import sys
path, lines = sys.argv[1], sys.argv[2]
text = open(path).read()
start = "<!-- First-commit files that do not compile yet (see README) -->\n"
i = text.index(start) + len(start)
j = text.index("          </excludes>", i)
open(path, "w").write(text[:i] + (lines + "\n" if lines else "") + text[j:])
PY
