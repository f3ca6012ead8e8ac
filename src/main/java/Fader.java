import javax.microedition.lcdui.Image;

public final class Fader extends SpriteObject {
    private int[][] levelSizes = new int[][]{{984, 584}, {1464, 406}, {1656, 406}};

    public Fader(int type, int variant, Image image) {
        super(type, variant, image);
    }

    public final void initState() {
        this.timer = 0;
        this.flags &= -3;
        this.renderer.setSequence(0);
        this.renderer.setDelay(0);
        int coordinate = this.levelSizes[this.extraFlags][0];
        this.posX = coordinate << 8;
        coordinate = this.levelSizes[this.extraFlags][1];
        this.posY = coordinate << 8;
    }

    public final boolean updateState() {
        switch(this.timer) {
            case 1:
                this.renderer.setDelay(2);
                ++this.timer;
                break;
            case 2:
                if (this.renderer.isLastFrame()) {
                    return false;
                }
        }

        return true;
    }
}
