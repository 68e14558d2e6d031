"""A small stand-in of the map server that RegionConfig names, for local runs and the app's start.

Usage: python3 stubs/mapserver.py --data DIR --port N   (serves HTTP on 127.0.0.1:N)

Data folder layout, one sub-folder per region id (e.g. DIR/BC_SW/):
    DIR/<id>/claims.geojson          claims, GET /api/mto/region/<id>/claims.geojson
    DIR/<id>/open_area.geojson       open areas, GET /api/mto/region/<id>/open_area.geojson
    DIR/<id>/fetched_at.txt          snapshot timestamp, listed by GET /api/mto/regions
    DIR/<id>/<id>.mbtiles            offline map, GET /api/maps/region/<id> (Range supported)
    DIR/<id>/<id>-hillshade.mbtiles  hillshade, GET /api/maps/hillshade/<id> (Range supported)
Every file is optional; a missing one answers 404. Also served: GET /api/maps/regions,
GET /api/maps/osm/{z}/{x}/{y}.png (one solid placeholder tile) and
GET /api/mto/grid?bbox=minLon,minLat,maxLon,maxLat (0.01-degree cells, "claimed" when the
cell centre lies inside a claim from any region's claims.geojson).
"""
import argparse, json, math, os, re, struct, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CELL = 0.01       # grid cell size in degrees
MAX_CELLS = 2000  # largest grid answered
CHUNK = 64 * 1024


def solid_png(rgb, size=256):
    """A size x size PNG of one colour (8-bit RGB)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\x00" + bytes(rgb) * size) * size  # filter byte 0 per row
    ihdr = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def inside(x, y, ring):
    """Ray casting: is (x, y) inside the ring of [lon, lat] points?"""
    hit = False
    for (x1, y1), (x2, y2) in zip(ring, ring[1:] + ring[:1]):
        if (y1 > y) != (y2 > y) and x < x1 + (y - y1) * (x2 - x1) / (y2 - y1):
            hit = not hit
    return hit


def load_claim_rings(data):
    """Outer rings of every Polygon/MultiPolygon in every region's claims.geojson."""
    rings = []
    for rid in region_ids(data):
        path = os.path.join(data, rid, "claims.geojson")
        if not os.path.isfile(path):
            continue
        with open(path, encoding="utf-8") as f:
            for feat in json.load(f).get("features", []):
                geom = feat.get("geometry") or {}
                polys = {"Polygon": [geom.get("coordinates")], "MultiPolygon": geom.get("coordinates")}.get(geom.get("type"), [])
                rings += [[tuple(p[:2]) for p in poly[0]] for poly in polys if poly]
    return rings


def region_ids(data):
    return sorted(n for n in os.listdir(data) if not n.startswith(".") and os.path.isdir(os.path.join(data, n)))


def grid(bbox, rings):
    """FeatureCollection of the cells over bbox, or an error string."""
    try:
        x0, y0, x1, y1 = (float(v) for v in bbox.split(","))
    except ValueError:
        return "bbox must be minLon,minLat,maxLon,maxLat"
    if not all(map(math.isfinite, (x0, y0, x1, y1))) or x0 >= x1 or y0 >= y1:
        return "bbox must be minLon,minLat,maxLon,maxLat with min < max"
    eps = 1e-9  # so a bbox edge on a cell boundary adds no extra cell
    c0, c1 = math.floor(x0 / CELL + eps), math.ceil(x1 / CELL - eps)
    r0, r1 = math.floor(y0 / CELL + eps), math.ceil(y1 / CELL - eps)
    if (c1 - c0) * (r1 - r0) > MAX_CELLS:
        return f"bbox too large: at most {MAX_CELLS} cells of {CELL} degrees"
    feats = []
    for r in range(r0, r1):
        for c in range(c0, c1):
            w, s, e, n = (round(v * CELL, 6) for v in (c, r, c + 1, r + 1))
            cx, cy = (c + 0.5) * CELL, (r + 0.5) * CELL
            status = "claimed" if any(inside(cx, cy, ring) for ring in rings) else "open"
            feats.append({"type": "Feature",
                          "geometry": {"type": "Polygon", "coordinates": [[[w, s], [e, s], [e, n], [w, n], [w, s]]]},
                          "properties": {"cell_key_id": f"c{c}_r{r}", "status": status}})
    return {"type": "FeatureCollection", "features": feats}


class Handler(BaseHTTPRequestHandler):
    data, rings, tile = None, [], solid_png((235, 235, 225))

    def send(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def region_file(self, rid, name):
        """Path of DIR/<rid>/<name> if rid is a region folder and the file exists, else None."""
        path = os.path.join(self.data, rid, name)
        return path if rid in region_ids(self.data) and os.path.isfile(path) else None

    def send_file(self, path, ctype):
        if not path:
            return self.send(404, "not found\n", "text/plain")
        total = os.path.getsize(path)
        start, end, code = 0, total - 1, 200
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", "").strip())
        if m and (not m[2] or int(m[2]) >= int(m[1])):
            if int(m[1]) >= total:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{total}")
                self.send_header("Content-Length", "0")
                return self.end_headers()
            start, end, code = int(m[1]), min(int(m[2] or total - 1), total - 1), 206
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        if code == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{total}")
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            try:
                while left > 0 and (buf := f.read(min(CHUNK, left))):
                    self.wfile.write(buf)
                    left -= len(buf)
            except ConnectionError:
                self.log_message("client closed %s early", self.path)

    def do_GET(self):
        url = urlsplit(self.path)
        p = url.path
        if p == "/api/mto/regions":
            out = []
            for rid in region_ids(self.data):
                f = os.path.join(self.data, rid, "fetched_at.txt")
                out.append({"id": rid, "fetched_at": open(f, encoding="utf-8").read().strip() if os.path.isfile(f) else ""})
            return self.send(200, out)
        if p == "/api/maps/regions":
            return self.send(200, [{"id": r} for r in region_ids(self.data) if self.region_file(r, r + ".mbtiles")])
        if m := re.fullmatch(r"/api/mto/region/([^/]+)/(claims|open_area)\.geojson", p):
            return self.send_file(self.region_file(m[1], m[2] + ".geojson"), "application/geo+json")
        if m := re.fullmatch(r"/api/maps/(region|hillshade)/([^/]+)", p):
            name = m[2] + (".mbtiles" if m[1] == "region" else "-hillshade.mbtiles")
            return self.send_file(self.region_file(m[2], name), "application/octet-stream")
        if m := re.fullmatch(r"/api/maps/osm/(\d+)/(\d+)/(\d+)\.png", p):
            z, x, y = map(int, m.groups())
            if z <= 24 and x < 2 ** z and y < 2 ** z:
                return self.send(200, self.tile, "image/png")
        if p == "/api/mto/grid":
            result = grid(parse_qs(url.query).get("bbox", [""])[0], self.rings)
            return self.send(400, result + "\n", "text/plain") if isinstance(result, str) else self.send(200, result)
        self.send(404, "not found\n", "text/plain")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--data", required=True, help="data folder, one sub-folder per region id")
    ap.add_argument("--port", type=int, required=True)
    args = ap.parse_args()
    Handler.data = os.path.abspath(args.data)
    Handler.rings = load_claim_rings(Handler.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"map server stand-in on http://127.0.0.1:{args.port}/ serving {Handler.data} "
          f"({len(Handler.rings)} claim rings)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
