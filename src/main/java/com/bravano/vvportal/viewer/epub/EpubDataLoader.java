/*
 * Background loader for an EPUB zip file. It follows container.xml to the OPF file, reads each
 * spine document, keeps only the body and turns it into styled text, loading images from the
 * extracted cache. It then reads the NCX table of contents and hands chapters and contents to the
 * EpubPaginator singleton. The result reaches the activity's setActive on the UI thread, or is
 * held until attach gives it a live activity. The static OPF and path helpers are shared with
 * EpubViewerState.prepare and EpubPaginator.
 */
package com.bravano.vvportal.viewer.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Xml;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.paging.EpubPaginator;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 在后台从EPUB文件读出各章正文和目录交给EpubPaginator，完成后调用activity.setActive
 */
public class EpubDataLoader extends AsyncTask<Void, Void, Boolean> {
    /**
     * Not final because attach swaps it when the activity is recreated, or clears it with null
     * when the activity is destroyed.
     */
    private EpubActivity activity;
    private final EpubViewerState state;
    /** 完成时没有界面可交付的结果，重新attach时交付 */
    private Boolean result;

    /** content.opf 的内容：各路径都是zip内的完整路径 */
    public static class Opf {
        /**
         * Chapter paths in itemref order, which becomes the 1-based chapter numbering in
         * EpubPaginator.
         */
        public final List<String> spine = new ArrayList<>();
        public final List<String> images = new ArrayList<>();
        public String ncx;
    }

    public EpubDataLoader(EpubActivity activity) {
        this.activity = activity;
        // The state is taken once from the first activity and kept across later attach calls.
        this.state = activity.state;
    }

    /** null 表示界面已销毁，结果留到下次attach */
    public void attach(EpubActivity activity) {
        this.activity = activity;
        if (activity != null && result != null)
            activity.setActive(result);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The zip closes on every path. Any missing entry or malformed XML is logged and the whole
        // load reports false.
        try (ZipFile zip = new ZipFile(state.bookPath)) {
            Opf opf = readOpf(zip);
            List<EpubPaginator.Chapter> chapters = new ArrayList<>();
            for (String path : opf.spine) {
                String html = read(zip, path);
                // start is one past the '>' that closes the body tag. If no '>' is found, start is
                // 0; if there is no closing tag, end is -1. Either way the check below fails and
                // the whole file is parsed.
                int start = html.indexOf('>', html.indexOf("<body")) + 1;
                int end = html.lastIndexOf("</body>");
                if (start > 0 && end > start)
                    html = html.substring(start, end);
                SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter(path), null));
                // Trailing whitespace is trimmed so blank lines at the end do not add lines to the
                // chapter's layout.
                while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1)))
                    text.delete(text.length() - 1, text.length());
                chapters.add(new EpubPaginator.Chapter(path, text));
            }
            List<String[]> toc = new ArrayList<>();
            // A book without an NCX entry gets an empty contents list.
            if (opf.ncx != null)
                readToc(read(zip, opf.ncx), parent(opf.ncx), toc);
            // Replaces the paginator's book and clears its window before the UI is told the load
            // succeeded.
            EpubPaginator.getInstance().setBook(chapters, toc);
            // A book with an empty spine counts as a failure.
            return !chapters.isEmpty();
        } catch (IOException | XmlPullParserException e) {
            AppLogger.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Kept so that a later attach can deliver the result if no activity is attached now.
        result = ok;
        if (activity != null)
            activity.setActive(ok);
    }

    /** 图片从缓存目录（EpubViewerState.prepare解出）读取，缩到一页之内 */
    private Html.ImageGetter imageGetter(final String chapterPath) {
        return source -> {
            // The image source is resolved against the chapter's directory, then looked up under
            // the cache directory where prepare extracted it. The getter returns null when the
            // file can't be decoded.
            Bitmap bitmap = BitmapFactory.decodeFile(new File(state.cachePath, resolve(parent(chapterPath), source)).getPath());
            if (bitmap == null)
                return null;
            Drawable d = new BitmapDrawable(MyApplication.instance.getResources(), bitmap);
            float density = MyApplication.instance.getResources().getDisplayMetrics().density;
            // Scale is the smallest of the screen density, the fit to the page width and the fit
            // to half the page height. Example: density 2, page area 1000x1600, bitmap 400x1200
            // gives min(2, 2.5, 0.667) = 0.667, so the bounds are 266x800.
            float scale = Math.min(density, Math.min((float) (state.screenWidth - 2 * state.borderLeftRight) / bitmap.getWidth(),
                    (float) (state.screenHeight - 2 * state.borderTopBottom) / bitmap.getHeight() / 2));
            d.setBounds(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
            return d;
        };
    }

    /** 读 META-INF/container.xml 指向的 opf：阅读顺序、图片和目录文件 */
    public static Opf readOpf(ZipFile zip) throws IOException, XmlPullParserException {
        // Only the first rootfile's full-path is used. The loop stops as soon as it is found.
        XmlPullParser p = parser(read(zip, "META-INF/container.xml"));
        String opfPath = null;
        while (opfPath == null && p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(p.getName()))
                opfPath = p.getAttributeValue(null, "full-path");
        }
        if (opfPath == null)
            throw new XmlPullParserException("no rootfile in container.xml");
        String dir = parent(opfPath);
        // Maps manifest ids to full zip paths. Itemrefs are resolved through this map as they are
        // met, so an itemref whose id has not been seen yet is skipped.
        Map<String, String> hrefs = new HashMap<>();
        Opf opf = new Opf();
        String tocId = null;
        p = parser(read(zip, opfPath));
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG)
                continue;
            if ("item".equals(p.getName())) {
                String href = resolve(dir, p.getAttributeValue(null, "href"));
                hrefs.put(p.getAttributeValue(null, "id"), href);
                String type = p.getAttributeValue(null, "media-type");
                // These image paths are what EpubViewerState.prepare extracts into the cache.
                if (type != null && type.startsWith("image/"))
                    opf.images.add(href);
            } else if ("spine".equals(p.getName())) {
                tocId = p.getAttributeValue(null, "toc");
            } else if ("itemref".equals(p.getName())) {
                String href = hrefs.get(p.getAttributeValue(null, "idref"));
                if (href != null)
                    opf.spine.add(href);
            }
        }
        // The NCX is the manifest item named by the spine's toc attribute, or null if there is no
        // match.
        opf.ncx = hrefs.get(tocId);
        return opf;
    }

    /** toc.ncx 的目录项：{标题, zip内路径(可带#锚点)} */
    private static void readToc(String ncx, String dir, List<String[]> toc) throws IOException, XmlPullParserException {
        // Nested navPoints are flattened in document order. Each content element pairs with the
        // most recent text label seen.
        XmlPullParser p = parser(ncx);
        String label = null;
        boolean inNavPoint = false;
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG)
                continue;
            if ("navPoint".equals(p.getName()))
                inNavPoint = true;
            else if (inNavPoint && "text".equals(p.getName()))
                label = p.nextText();
            else if (inNavPoint && "content".equals(p.getName()))
                toc.add(new String[]{label, resolve(dir, p.getAttributeValue(null, "src"))});
        }
    }

    private static XmlPullParser parser(String xml) throws XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        return p;
    }

    /**
     * Reads the whole entry as UTF-8. A missing entry becomes an IOException, which makes the
     * caller's load fail.
     */
    private static String read(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null)
            throw new IOException("missing " + path);
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Keeps the trailing slash so the result can be concatenated directly: "OEBPS/text/ch1.xhtml"
     * gives "OEBPS/text/", and a path without a slash gives "".
     */
    public static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i + 1);
    }

    /** dir下的相对路径 href 化成zip内路径，处理 ../ */
    public static String resolve(String dir, String href) {
        // Each pass removes one "segment/../" pair: "OEBPS/text/" plus "../img/a.png" becomes
        // "OEBPS/img/a.png". A "../" left at the very start is dropped once.
        String path = dir + href;
        while (path.contains("/../"))
            path = path.replaceFirst("[^/]*/\\.\\./", "");
        return path.startsWith("../") ? path.substring(3) : path;
    }
}
