import static org.junit.Assert.*;
import org.junit.Test;
public class SmokeTest {
    Phone p;
    Object pl;
    void chapter(int c) throws Exception {
        p = new Phone();
        assertTrue(p.waitForState(60, 3));
        p.set("d", "progress", 6);
        p.set("d", "noSave", false);
        p.press(Phone.DOWN); p.press(Phone.FIRE);
        for (int k = 0; k < c; k++) p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertTrue(p.waitForState(80, 17));
        p.press(Phone.LEFT_SOFT);
        assertTrue(p.waitForState(10, 6));
        pl = p.get("World", "player");
    }
    void tp(int x, int y) throws Exception { tp0(x, y); p.set("World", "cameraX", Math.max(0, Math.min(x - 88, p.getInt("a","m_eI") - 177))); p.set("World", "cameraY", Math.max(0, Math.min(y - 144, p.getInt("a","m_fI") - 209))); }
    void tp0(int x, int y) throws Exception { java.lang.reflect.Field f = pl.getClass().getSuperclass().getDeclaredField("x"); f.set(pl, x << 8); f = pl.getClass().getSuperclass().getDeclaredField("y"); f.set(pl, y << 8); }
    String st() throws Exception {
        StringBuilder sb = new StringBuilder("cam " + p.getInt("World","cameraX") + "," + p.getInt("World","cameraY") + " n=" + p.getInt("World","activeActorCount") + " d.state=" + p.getInt("d","state") + " P(" + (Phone.intOf(pl,"x")>>8) + "," + (Phone.intOf(pl,"y")>>8) + ") hp " + Phone.intOf(pl,"hp") + " st " + Phone.intOf(pl,"state") + " sub " + Phone.intOf(pl,"subState") + " gauge " + p.getInt("j","m_uI") + " BZ " + p.get("j","m_BZ") + " |");
        Object[] actors = (Object[]) p.get("World", "actors");
        int[] next = (int[]) p.get("World", "nextSlot");
        for (int i = p.getInt("World", "activeHead"); i >= 0; i = next[i]) {
            Object a = actors[i];
            if (a == pl) continue;
            sb.append(" t" + Phone.intOf(a,"type") + "@" + (Phone.intOf(a,"x")>>8) + "," + (Phone.intOf(a,"y")>>8) + " s" + Phone.intOf(a,"state") + "/" + Phone.intOf(a,"subState") + " hp" + Phone.intOf(a,"hp"));
        }
        return sb.toString();
    }
    void log(String m) throws Exception { System.out.println("SMOKE " + m + ": " + st()); }
    void shot(String n) throws Exception { javax.imageio.ImageIO.write(p.screen(), "png", new java.io.File("/tmp/" + n + ".png")); }
    void talk() throws Exception { for (int i = 0; i < 30 && p.getInt("d","state") == 14; i++) p.press(Phone.FIRE); }

    @Test public void ch6() throws Exception {
        chapter(6);
        tp(560, 288); p.frames(3); p.hold(Phone.LEFT, 16); log("cp?"); talk(); log("talked");
        for (int i = 0; i < 20; i++) { p.frames(3); log("boss " + i); }
        p.hold(Phone.LEFT, 40); log("in arena");
        for (int i = 0; i < 150; i++) { if (i % 10 < 7) p.press(Phone.FIRE); else if (i % 20 < 10) p.hold(Phone.LEFT, 3); else p.hold(Phone.RIGHT, 3); p.frames(2); if (i % 5 == 0) log("fight " + i); if (p.getInt("d","state") != 6) break; }
        shot("ch6f");
        p.close();
    }
}
