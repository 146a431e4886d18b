package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A text field in a widget. Its constraints are MIDP TextField constraints; a PASSWORD field shows
 * one '*' per character.
 */
public final class TextBox extends TextItem {
  private int constraints = TextField.ANY;

  public TextBox(Session owner, int[] state, String text) {
    super(owner, state, text);
  }

  public final void setConstraints(int constraints) {
    this.constraints = constraints;
    // The constraints change what shownText returns, so the widget is invalidated just as after
    // setText.
    invalidate();
  }

  protected String shownText() {
    String text = getText();
    // PASSWORD is tested as a bit, so it applies even when combined with other constraints. "abc"
    // shows as "***".
    if (text == null || (constraints & TextField.PASSWORD) == 0) return text;
    char[] stars = new char[text.length()];
    for (int i = 0; i < stars.length; i++) stars[i] = '*';
    return new String(stars);
  }
}
