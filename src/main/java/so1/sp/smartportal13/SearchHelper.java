/*
 * Connects a search EditText to a clear button and to optional listeners supplied by the caller.
 * Typing shows the clear button when there is text, hides it when the field is empty, and then
 * forwards the change. The clear button empties the field, which runs through the same path.
 * Editor actions and after-change events go to whichever listener is set, and any of the listeners
 * may be null.
 */
package so1.sp.smartportal13;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class SearchHelper {
    EditText inputSearch;
    ImageButton searchClearBtn;
    private OnTextChangedListener onTextChangedListener = null;
    private OnAfterTextChangedListener onAfterTextChangedListener = null;
    private OnEditorActionListener onEditorActionListener = null;

    /**
     * Both views must be non-null. The watcher reads searchClearBtn through the outer instance, so
     * it sees the button assigned further down in this constructor.
     */
    public SearchHelper(EditText inputSearch, ImageButton searchClearBtn)
    {
        this.inputSearch = inputSearch;
        this.inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the programmatic clear, so the button's visibility
                // always follows the current text length.
                if (s.length() > 0) {
                    SearchHelper.this.searchClearBtn.setVisibility(View.VISIBLE);
                } else {
                    SearchHelper.this.searchClearBtn.setVisibility(View.GONE);
                }
                if (onTextChangedListener != null) {
                    onTextChangedListener.onTextChanged(s, start, before, count);
                }
                System.out.println("Search EditText change =======>");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The after-change event, and its log line, happen only when a listener is set.
                if (onAfterTextChangedListener != null) {
                    onAfterTextChangedListener.onAfterTextChanged(s);
                    System.out.println("Search EditText change  afterTextChanged =======>");
                }
            }
        });
        this.inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With no listener set, returning false lets the EditText apply its default
                // handling for the action.
                if (onEditorActionListener != null) {
                    return onEditorActionListener.onEditorAction(v, actionId, event);
                }
                return false;
            }
        });
        this.searchClearBtn = searchClearBtn;
        this.searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides this button and notifies the
                // text-change listener.
                SearchHelper.this.inputSearch.setText("");
            }
        });
    }
    public void setOnTextChangedListener(OnTextChangedListener listener) {
        onTextChangedListener = listener;
    }
    public void setOnAfterTextChangedListener(OnAfterTextChangedListener listener) {
        onAfterTextChangedListener = listener;
    }
    public void setOnEditorActionListener(OnEditorActionListener listener) {
        onEditorActionListener = listener;
    }

    /**
     * Sends the current text to the after-change listener again without any edit. It does nothing
     * when the field is empty or when no listener is set.
     */
    public void recentChanged()
    {
        if(!inputSearch.getText().toString().isEmpty()) {
            if(onAfterTextChangedListener!=null)
            {
                onAfterTextChangedListener.onAfterTextChanged(inputSearch.getText());
            }
        }
    }

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }
    public interface OnAfterTextChangedListener {
        void onAfterTextChanged(Editable s);
    }
    public interface OnEditorActionListener {
        boolean onEditorAction(TextView v, int actionId, KeyEvent event);
    }
}
