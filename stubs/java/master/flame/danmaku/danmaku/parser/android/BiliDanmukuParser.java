// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The parser of the XML comment format:
// <i><d p="time s,type,text size,colour,...">text</d>...</i>
package master.flame.danmaku.danmaku.parser.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class BiliDanmukuParser extends BaseDanmakuParser {
    private static final Pattern ITEM = Pattern.compile("<d p=\"([^\"]*)\">([^<]*)</d>");

    @Override
    protected Danmakus parse() {
        Danmakus danmakus = new Danmakus();
        if (dataSource == null) {
            return danmakus;
        }
        Matcher m = ITEM.matcher(dataSource);
        while (m.find()) {
            String[] p = m.group(1).split(",");
            if (p.length < 4) {
                continue;
            }
            try {
                // Any type number is taken here. The library builds each item through the
                // context's factory, which gives null for a type it lacks, and leaves that item
                // out.
                BaseDanmaku danmaku = new BaseDanmaku(Integer.parseInt(p[1].trim()));
                danmaku.time = (long) (Float.parseFloat(p[0].trim()) * 1000);
                danmaku.textSize = Float.parseFloat(p[2].trim());
                danmaku.textColor = 0xFF000000 | Integer.parseInt(p[3].trim());
                danmaku.text = m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
                danmakus.add(danmaku);
            } catch (NumberFormatException e) {
                // an item with a bad field is left out
            }
        }
        return danmakus;
    }
}
