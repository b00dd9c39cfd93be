# Writes a library's R class from the R.txt in its AAR, as an app's build would: each resource gets
# an id of its own in the app's package (0x7f), types numbered from base; styleables keep R.txt's.
BEGIN { print "package " pkg ";\n\npublic final class R {" }
{
  if ($2 != type) {
    if (type != "") print "  }"
    type = $2
    t++
    print "  public static final class " type " {"
  }
  if ($1 == "int[]") { values = $0; sub(/^[^{]*/, "", values); printf "    public static int[] %s = %s;\n", $3, values }
  else if (type == "styleable") printf "    public static int %s = %s;\n", $3, $4
  else printf "    public static int %s = 0x7f%02x%04x;\n", $3, base + t, ++n
}
END { print "  }\n}" }
