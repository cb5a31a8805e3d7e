/*
 * trusted accepts only https URLs for this host, compared after IDN conversion, on the default
 * port or 443, with no user info. bookFile also requires a /read/digits/file path, and any parse
 * error yields false.
 */
package com.fennenor.ebook;

import android.net.Uri;

import java.net.IDN;

final class Site { static final String HOST = "reader.example"; static final String HOME = "https://" + HOST + "/";
 static boolean trusted(String value){ try { Uri u=Uri.parse(value); String host=u.getHost(); return "https".equalsIgnoreCase(u.getScheme()) && host != null && HOST.equalsIgnoreCase(IDN.toASCII(host)) && (u.getPort()==-1||u.getPort()==443) && u.getUserInfo()==null; } catch (Exception e) { return false; } }
 static boolean bookFile(String value){ try { return trusted(value) && Uri.parse(value).getPath().matches("/read/[0-9]+/file"); } catch(Exception e){return false;} }
}
