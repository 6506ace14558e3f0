/**
 * Receives what the menus report: a touched item with its action and value, and the answer of
 * the text box with its callback id and the chosen button.
 */
public interface EventListener {

	public void onTouch(MenuItem item, int action, int value);

	public void onKey(int event, int keyCode);
}
