package so1.sp.smartportal13.talk;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView whose web addresses become links; a tap on one hands the address, with its scheme, to
 * the TextLinkClickListener.
 */
public class LinkEnabledTextView extends TextView {
    /**
     * The talk text reaches here with its spaces turned into U+00A0, so that ends a link too.
     */
    static final Pattern URL = Pattern.compile(
            "(?i)\\b(?:https?://|www\\.)[^\\s\\u00A0<>\"]*[^\\s\\u00A0<>\".,!?;:'()\\[\\]]");

    public interface TextLinkClickListener {
        void onTextLinkClick(View textView, String clickedString);
    }

    TextLinkClickListener listener;

    public LinkEnabledTextView(Context context) {
        super(context);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        this.listener = listener;
    }

    public void gatherLinksForText(String text) {
        SpannableString s = new SpannableString(text);
        Matcher m = URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            if (!url.regionMatches(true, 0, "http", 0, 4))
                url = "http://" + url;
            final String link = url;
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null)
                        listener.onTextLinkClick(LinkEnabledTextView.this, link);
                }
            }, m.start(), m.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(s);
    }
}
