package so1.sp.smartportal13;

/**
 * Screen for editing an existing board post, opened by the page's showModify(info). It is the write
 * screen of WriteBoardActivity2 run on the post's own "info": "setting.content" prefills the text,
 * "value" carries the fields that name the post, and "save_url" takes the edited post. Result 1
 * tells the page to reload.
 */
public class ModifyBoardActivity extends WriteBoardActivity2 {
}
