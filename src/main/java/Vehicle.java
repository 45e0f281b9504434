/**
 * Base for moving vehicles; the concrete classes are anonymous ones built in Stage.loadStage and
 * Stage.initStage.
 */
public abstract class Vehicle {

    public int posX, posY;
    public int packedFrame;  // packed frame numbers used when painting

    public int kind;
    public int speed;
    public int move;  // one of Stage's act* moves, applied and cleared by the next update()
    public int goodsIndex;
    public int goods;
    public int deliveries;
    public int frame;
    public int finishScore;
    public int boostTime = 0, boostStart = 0;
    public boolean fined = false;
    public boolean started = false;

    public abstract void place(int kind, int x, int y, int s, int v);

    public abstract void unmark();

    public abstract void update();

    public abstract void paint();

}
