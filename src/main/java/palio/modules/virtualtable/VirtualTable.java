/*
 * Shared drawing board: holds a background image as bytes (empty when only a size is given), the
 * board size, a list of pages each holding its drawing parts in order, the current leader state,
 * and read or read/write rights per session id plus a level for anonymous access. putParts appends
 * to a page, creating missing pages, and then tells every listener the page's new part count. A
 * caller that remembers an earlier count can pass it to getParts as startIdx to fetch only the
 * parts added since. Listeners are called under the listeners lock, after the pagesAndParts lock
 * is released.
 */
package palio.modules.virtualtable;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import palio.Instance;

public class VirtualTable
{
    private final Instance instance;

    private final String uniqueName;

    private final Dimension size;

    private final byte[] document;
    
    private final ArrayList<ArrayList<VirtualTablePart>> pagesAndParts;

    // dopoki co mamy jednego prowadzacego na stole
    private AtomicReference<VirtualTableLeaderState> state = new AtomicReference<VirtualTableLeaderState>();

    /**
     * 0 - default, 1 - read, 2 - read/write
     */
    private final AtomicInteger allowAnonymous = new AtomicInteger(0);

    /**
     * Maps a session id to its right: true allows reading and modifying, false allows reading
     * only.
     */
    private final HashMap<Long, Boolean> allowedSessions = new HashMap<Long, Boolean>();

    private final LinkedList<VirtualTableListener> listeners = new LinkedList<VirtualTableListener>();

    /**
     * tworzy kartkę (patrz VirtualTable z parametrem document) z podanym
     * obrzekiem
     */
    public VirtualTable(Instance instance, String uniqueName, Dimension size)
    {
        this.size = size;
        this.instance = instance;
        this.uniqueName = uniqueName;
        // A board made from a size has no background image, only an empty array.
        document = new byte[0];
        pagesAndParts = new ArrayList<ArrayList<VirtualTablePart>>();
    }

    /**
     * tworzy stol na podstawie podanego obrazka, o wymiarach 800x600.
     * 
     * @param document
     *                obrazek kartki, na ktory sie mozna pisac itp.
     */
    public VirtualTable(Instance instance, String uniqueName, byte[] document)
    {
        this.document = document;
        // The image-based board always gets the fixed 800x600 size, whatever the image's own
        // dimensions.
        size = new Dimension(800, 600);
        this.instance = instance;
        this.uniqueName = uniqueName;
        pagesAndParts = new ArrayList<ArrayList<VirtualTablePart>>();
    }

    public Instance getInstance()
    {
        return instance;
    }

    public String getUniqueName()
    {
        return uniqueName;
    }

    public byte[] getDocument()
    {
        return document;
    }

    public Dimension getSize()
    {
        return size;
    }

    /**
     * Zwraca elementy zwykle, lub jak podesz startIdx > 0 to tylko czesc
     * elementow zaczynajac od. Jak startIdx = 0 to wszystkie.
     */
    public VirtualTablePart[] getParts(int page, int startIdx)
    {
        synchronized (pagesAndParts)
        {
        	// A page that has never been written gives an empty array rather than an error.
        	if(page >= pagesAndParts.size())
        	    return new VirtualTablePart[0];
            ArrayList<VirtualTablePart> parts = pagesAndParts.get(page);
            int s = parts.size();
            if (startIdx == 0) return parts.toArray(new VirtualTablePart[s]);
            // startIdx must lie between 0 and the part count; when it equals the count, the copy
            // is empty.
            VirtualTablePart[] copy = new VirtualTablePart[s - startIdx];
            int n = 0;
            for (int i = startIdx; i < s; i++)
            {
                copy[n++] = parts.get(i);
            }
            return copy;
        }
    }

    /**
     * Dodaj czesci do tablicy. Zwraca indeks pierwszej dodanej czesci
     * (liczbe czesci na stronie przed dodaniem).
     */
    public int putParts(int page, VirtualTablePart... part)
    {
        int s = 0;
        int so = 0;
        synchronized (pagesAndParts)
        {
        	// Pages up to the requested index are created empty, so putParts(3, ...) on a board
        	// with one page adds pages 1, 2 and 3.
        	while(pagesAndParts.size() <= page)
            {
        		pagesAndParts.add(new ArrayList<VirtualTablePart>());
            }
            ArrayList<VirtualTablePart> parts = pagesAndParts.get(page);
            so = parts.size();
            for (VirtualTablePart p: part)
            {
                parts.add(p);
            }
            s = parts.size();
        }

        // Listeners receive the count after adding while the caller gets the count before it: with
        // 4 parts on the page and 2 added, listeners see 6 and the method returns 4.
        synchronized (listeners)
        {
            for (VirtualTableListener l: listeners)
            {
                l.partsAdded(this, page, s);
            }
        }
        return so;
    }

    public void setLeaderState(final VirtualTableLeaderState state)
    {
        // The state is stored before notifying, so a listener that calls getLeaderState sees the
        // new value.
        this.state.set(state);
        synchronized (listeners)
        {
            for (VirtualTableListener l: listeners)
            {
                l.leaderState(this, state);
            }
        }
    }

    public VirtualTableLeaderState getLeaderState()
    {
        return state.get();
    }

    public void allowSession(Long sessionId, boolean canModify)
    {
        synchronized (allowedSessions)
        {
            allowedSessions.put(sessionId, canModify);
        }
    }

    public void allowAnonymous(boolean canModify)
    {
        // Level 1 allows reading and level 2 allows reading and writing; 0 is the initial level
        // and allows neither.
        allowAnonymous.set(1 + (canModify ? 1 : 0));
    }

    public boolean isSessionAllowed(final Long sessionId, boolean canModify)
    {
        if (sessionId != null)
        {
            Boolean allowed = null;
            synchronized (allowedSessions)
            {
                allowed = allowedSessions.get(sessionId);
            }
            // An explicit entry decides only when it grants the right: a session stored with false
            // that asks to modify falls through to the anonymous level, so it is still allowed if
            // anonymous access is read/write.
            if (canModify && allowed != null && allowed) return true;
            if (!canModify && allowed != null) return true;
        }
        // A null session id or a session with no entry is judged only by the anonymous level.
        return allowAnonymous.get() >= (1 + (canModify ? 1 : 0));
    }

    /**
     * Potencjalnie wywolywane z rozmaitych watkow.
     * 
     * @param listener
     *                listener do dodania
     */
    public void addVirtualTableListener(final VirtualTableListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

}
