"""A small PDF writer for the clinic's documents (reports, signed forms): text lines on A4 pages,
Cyrillic in windows-1251 with the glyph names a viewer maps to its own font."""
import textwrap
import zlib


def _differences():
    names = ["/afii%d" % (base + i + (i >= 6)) for base in (10017, 10065) for i in range(32)]
    return "192 " + " ".join(names) + " 168 /afii10023 184 /afii10071 185 /afii61352"


def _encode(text):
    text = text.replace("₽", "руб.").replace("\u00a0", " ")
    raw = text.encode("cp1251", errors="replace")
    return raw.replace(b"\\", b"\\\\").replace(b"(", b"\\(").replace(b")", b"\\)")


def make_pdf(title, paragraphs):
    """Title in bold, then each paragraph wrapped to the page width; as many pages as it takes."""
    lines = [(title, 14)]
    for p in paragraphs:
        lines += [(line, 10) for line in textwrap.wrap(p, 95) or [""]] + [("", 10)]
    pages, page, y = [], [], 800
    for text, size in lines:
        if y < 50:
            pages.append(page)
            page, y = [], 800
        page.append(b"BT /F%d %d Tf 50 %d Td (%s) Tj ET" % (2 if size > 10 else 1, size, y, _encode(text)))
        y -= size + 6
    pages.append(page)

    objects = []  # bodies, numbered from 1

    def add(body):
        objects.append(body if isinstance(body, bytes) else body.encode("latin-1"))
        return len(objects)

    encoding = add("<< /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [%s] >>" % _differences())
    fonts = [add("<< /Type /Font /Subtype /TrueType /BaseFont /%s /Encoding %d 0 R >>" % (name, encoding))
             for name in ("Arial", "Arial,Bold")]
    pages_id = len(objects) + 1 + 2 * len(pages)
    kids = []
    for content in pages:
        stream = zlib.compress(b"\n".join(content))
        cid = add(b"<< /Length %d /Filter /FlateDecode >>\nstream\n%s\nendstream" % (len(stream), stream))
        kids.append(add("<< /Type /Page /Parent %d 0 R /MediaBox [0 0 595 842] /Contents %d 0 R "
                        "/Resources << /Font << /F1 %d 0 R /F2 %d 0 R >> >> >>" % (pages_id, cid, fonts[0], fonts[1])))
    add("<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % k for k in kids), len(kids)))
    catalog = add("<< /Type /Catalog /Pages %d 0 R >>" % pages_id)

    out, offsets = bytearray(b"%PDF-1.4\n%\xe2\xe3\xcf\xd3\n"), []
    for n, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n%s\nendobj\n" % (n, body)
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root %d 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, catalog, xref)
    return bytes(out)
