// Stands in for the addapp pickers' LineConfig (cn.addapp.pickers.common): the look of a wheel's divider lines, kept as given.
package cn.addapp.pickers.common;

public class LineConfig {

    private int color;
    private int alpha;
    private float ratio;

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
