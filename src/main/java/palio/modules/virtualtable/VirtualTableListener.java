package palio.modules.virtualtable;

/**
 * Prosty listener do zdarzen rysowania w wirtualnym stole.
 * @palio.internal 
 */
public interface VirtualTableListener
{

    /**
     * Called on the thread that set the state, while the table holds its listener list lock, so it
     * should return quickly.
     */
    void leaderState(VirtualTable table, VirtualTableLeaderState state);

    /**
     * informuje o dodaniu czesci do tabeli
     * 
     * @param table
     *                stol, do ktorego dodano czesci
     * @param page
     *                numer strony
     * @param partCount
     *                liczba czesci na stronie po dodaniu
     */
    void partsAdded(VirtualTable table, int page, int partCount);

}
