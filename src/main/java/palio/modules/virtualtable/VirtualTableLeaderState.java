package palio.modules.virtualtable;

import java.awt.Point;
import java.io.Serializable;

/**
 * stan prowadzacego, ktory bedzie przekazywany klientom, np. zeby sie
 * widzialy marki
 */
public class VirtualTableLeaderState implements Serializable
{
    /**
     * Fields are final; a new leader position means a new instance passed to
     * VirtualTable.setLeaderState.
     */
    private final int pageNo;

    private final Point marker;

    public int getPageNo()
    {
        return pageNo;
    }

    public Point getMarker()
    {
        return marker;
    }

    public VirtualTableLeaderState(final int pageNo, final Point marker)
    {
        this.pageNo = pageNo;
        this.marker = marker;
    }

}
