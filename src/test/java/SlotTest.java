/*
 * Checks an actor's slot list and direction state: adding slots fails until clearSlots has run,
 * values are compared by their low byte, so 261 matches 5 and 255 matches a cleared slot, and
 * releaseArrays leaves no slots and no direction.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SlotTest {

    @Test
    public void slotsFillAfterClearingMatchAsBytesAndGoWithTheArrays() {
        Phone.openArena();
        GameCanvas p = Phone.player(5, 6);
        assertFalse(p.addSlot(5));
        p.clearSlots();
        assertTrue(p.hasSlot(255));
        assertTrue(p.addSlot(5));
        assertTrue(p.addSlot(5));
        assertFalse(p.addSlot(6));
        assertEquals(2, p.slotCount);
        assertTrue(p.hasSlot(261));
        assertFalse(p.hasSlot(6));
        p.clearSlots();
        assertEquals(0, p.slotCount);
        assertFalse(p.hasSlot(5));

        assertFalse(Phone.monster(0).hasSlot(0));
        p.setDirection(1);
        p.releaseArrays();
        assertFalse(p.hasSlot(255));
        assertEquals(-1, p.firstDirection());
        p.clearDirections();
    }
}
