package palio.modules;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.modules.core.Module;

/**
 * Moduł pozwala pracować z datą i czasem.
 * 
 * @palio.module
 * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}
 */
public class Time extends Module implements Constants
{
    private static final String VERSION = "1.0.23";

    static
    {
        // Runs once when the class is loaded, so the module is registered under "time" as soon as
        // Time is first referenced.
        ModuleManager.registerModule("time", Time.class, 2);
    }

    /**
     * Używane do przekształcania typu date na stringi w formacie YYYYMMDD.
     */
    private static final DateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

    /**
     * Używane do przekształcania typu date na stringi w formacie
     * YYYYMMDDHHmmss.
     */
    private static final DateFormat YYYYMMDDHHmmss = new SimpleDateFormat(
            "yyyyMMddHH:mm:ss");

    /**
     * The order must follow DAY_OF_WEEK minus one: Sunday at index 0, Saturday at index 6, as
     * nameOfDay indexes it.
     */
    private final static Object[] DAYS_PL = { "Niedziela", "Poniedzia\u0142ek",
            "Wtorek", "\u015aroda", "Czwartek", "Pi\u0105tek", "Sobota" };

    /**
     * Konstruktor.
     * 
     * @param instance
     *                obiekt palio.Instance na którym moduł ma działać
     */
    public Time(Instance instance)
    {
        super(instance);
    }

    @Override
    public String getVersion()
    {
        return VERSION;
    }

    /**
     * Zwraca liczbê milisekund jaka minê³a od dnia 1 stycznia 1970 roku.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.toMillis_TimeStamp
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                data
     * @return Long z milisekundami, je¿eli podano date date==null, zwraca null.
     * @see java.util.Date#getTime()
     */
    public static Long toMillis(Date date)
    {
        if (date == null) return null;
        return new Long(date.getTime());
    }

    /**
     * Zwraca aktualny czas w milisekundach (ró¿nica między aktualnym czasem z
     * ustawieñ systemu a 1 stycznia 1970 roku),
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @return Long z milisekundami.
     * @see java.lang.System#currentTimeMillis()
     */
    public static Long toMillis()
    {
        return new Long(System.currentTimeMillis());
    }

    /**
     * Zwrca date na podstawie liczby milisekund jaka min±ê³a od dnia 1 stycznia
     * 1970 roku
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * 
     * @param millis
     *                Liczba milisekund
     * @return data
     */
    public static Date toDate(Long millis)
    {
        if (millis == null) return null;
        return new Date(millis.longValue());
    }

    /**
     * Zwraca domy¶lny format czasu w stringu.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * 
     * @return domy¶lny format czasu w stringu.
     * @see palio.Instance#getStringDateFormat()
     */
    public static String defaultFormat()
    {
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    /**
     * Zwraca systemow± datê.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.sysDate
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @return aktualna data
     * @see java.util.Date
     */
    public static Date sysDate()
    {
        return new Date();
    }

    /**
     * Zwraca aktualn± datê.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @return aktualna data
     * @see java.util.Date
     */
    public static Date now()
    {
        return new Date();
    }

    /**
     * Zwraca dzisiejsz± datê.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @return dzisiejsza data, w czasie 00:00:00.
     */
    public static Date today()
    {
        try
        {
            // Formatting to yyyyMMdd and parsing back drops the time of day, giving local midnight
            // of the current day. The parse reads its own output, so the null branch is not
            // expected in practice. The shared formats are not thread-safe, so both are used
            // under the lock of YYYYMMDD.
            synchronized (YYYYMMDD)
            {
                return YYYYMMDD.parse(YYYYMMDD.format(new Date()));
            }
        }
        catch (ParseException pe)
        {
            return null;
        }
    }

    /**
     * Zwraca dzisiejsz± datê z okre¶lonym czasem.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param time
     *                Czas w formacie HH:MM:SS.
     * @return Dzisiejsza data z ustawieniem czasu.
     * @throws ParseException
     *                 Je¶li podano niepoprawny czas.
     */
    public static Date today(String time) throws ParseException
    {
        // YYYYMMDDHHmmss is "yyyyMMddHH:mm:ss": eight date digits followed directly by the time.
        // So time must be HH:mm:ss with colons, and appending "08:30:00" gives a 16-character
        // string. The format is lenient by default, so an hour of 25 rolls into the next day
        // instead of failing.
        synchronized (YYYYMMDD)
        {
            return YYYYMMDDHHmmss.parse(YYYYMMDD.format(new Date()) + time);
        }
    }

    /**
     * Ustawia podany czas w podanej dacie.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                Data, gdy null funkcja zwraca null.
     * @param time
     *                Czas w formacie HH:MM:SS.
     * @return Podana data z ustawionym czasem.
     * @throws ParseException
     *                 Je¶li podano niepoprawny czas.
     */
    public static Date setTime(Date date, String time) throws ParseException
    {
        if (date == null) return null;
        // Same concatenation as today(String): only the calendar day of date is kept, and its own
        // time is replaced by time.
        synchronized (YYYYMMDD)
        {
            return YYYYMMDDHHmmss.parse(YYYYMMDD.format(date) + time);
        }
    }

    /**
     * Inkrementuje datê o jeden dzieñ. Funkcja uwzglednia zmiane czasu
     * letniego na zimowy oraz przejscie z roku na kolejny.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.addDay_DateTimeShiftByDay
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                data
     * @return data inkrementowana o jeden dzieñ.
     * @throws PalioException
     *                 jakis b³±d it.p.
     * @see #shift(java.util.Date, java.lang.String, java.lang.Long)
     */
    public static Date addDay(Date date) throws PalioException
    {
        if (date == null) return null;
        // Calendar.add on DAY_OF_MONTH keeps the wall-clock time across daylight-saving changes
        // and month or year ends, which adding 86,400,000 ms would not.
        return shift(date, "DAY_OF_MONTH", Constants.LONG_ONE);
    }

    /**
     * Dodaje danê liczbê dni do daty. Funkcja uwzglednia zmiane czasu
     * letniego na zimowy oraz przejscie z roku na kolejny.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                data
     * @param count
     *                liczba dni o jak± nale¿y inkrementowaæ datê.
     * @return data zinkrementowana o ilo¶æ dni
     * @throws PalioException
     *                 jakis b³±d it.p.
     * @see #shift(java.util.Date, java.lang.String, java.lang.Long)
     */
    public static Date addDays(Date date, Long count) throws PalioException
    {
        if (date == null || count == null) return null;
        return shift(date, "DAY_OF_MONTH", count);
    }

    /**
     * Inkrementuje datê o tydzieñ. Funkcja uwzglednia zmiane czasu letniego
     * na zimowy oraz przejscie z roku na kolejny.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.addWeek_DateTimeShiftByWeek
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                data
     * @return data inkrementowana o jeden tydzieñ.
     * @throws PalioException
     *                 jakis b³±d it.p.
     * @see #shift(java.util.Date, java.lang.String, java.lang.Long)
     */
    public static Date addWeek(Date date) throws PalioException
    {
        if (date == null) return null;
        // Adding 1 to WEEK_OF_MONTH moves the date by 7 days and carries into the next month when
        // needed.
        return shift(date, "WEEK_OF_MONTH", Constants.LONG_ONE);
    }

    /**
     * Dodaje danê ilo¶æ tygodni do daty. Funkcja uwzglednia zmiane czasu
     * letniego na zimowy oraz przejscie z roku na kolejny.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                data
     * @param count
     *                liczba tygodni o jak± nale¿y zinkrementowaæ datê
     * @return data inkrementowana o odpowiedni± liczbê tygodni
     * @throws PalioException
     *                 jakis b³±d it.p.
     * @see #shift(java.util.Date, java.lang.String, java.lang.Long)
     */
    public static Date addWeeks(Date date, Long count) throws PalioException
    {
        if (date == null || count == null) return null;
        return shift(date, "WEEK_OF_MONTH", count);
    }

    /**
     * Wykonuje dan± ilo¶æ razy kod, dla ka¿dego dnia z podanego przedzia³u
     * czasowego.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param name
     *                nazwa zmiennej, do której bêdzie wstawiana aktualna data
     * @param dateFrom
     *                data-od
     * @param dateTo
     *                data-do
     * @param code
     *                kod do wykonania dla ka¿dego dnia
     * @throws ParseException
     *                 jakis b³±d it.p.
     * @throws PalioException
     *                 jakis b³±d it.p.
     */
    public static void forEachDay(String name, Date dateFrom, Date dateTo,
            PalioCode code) throws ParseException, PalioException
    {
        // Both ends are cut to midnight, so the loop visits every calendar day from dateFrom to
        // dateTo inclusive whatever their times. Equal days run code once.
        Date nowDate, toDate;
        synchronized (YYYYMMDD)
        {
            nowDate = YYYYMMDD.parse(YYYYMMDD.format(dateFrom));
            toDate = YYYYMMDD.parse(YYYYMMDD.format(dateTo));
        }
        if (nowDate.compareTo(toDate) > 0)
            throw new PalioException("dateFrom > dateTo");
        while (nowDate.compareTo(toDate) <= 0)
        {
            Palio.setParam(name, nowDate);
            Palio.execute(code);
            // Steps one calendar day through the int overload, so the loop ends right after the
            // dateTo day.
            nowDate = Time.shift(nowDate, "DAY_OF_MONTH", 1);
        }
    }

    /**
     * Przesuwa aktualn± datê o podan± ilo¶æ jednostek czasu. Funkcja
     * uwzglednia zmiane czasu letniego na zimowy oraz przejscie z roku na
     * kolejny.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param unit
     *                jednostka czasu - rok (YEAR), miesi±c(MONTH), tydzieñ
     *                (WEEK), dzieñ (DAY).
     * @param count
     *                ile razy nale¿y przesun±æ datê
     * @return data przesuniêta o odpowiedni± ilo¶æ tygodni, miesiêcy lub lat.
     * @throws PalioException
     *                 jakis b³±d it.p.
     * @see #shift(java.util.Date, java.lang.String, java.lang.Long)
     */
    public static Date shift(String unit, Long count) throws PalioException
    {
        if (unit == null || count == null) return null;
        // Calendar has no DAY or WEEK constant, so these short names are mapped to fields that
        // exist. Any other value must be a GregorianCalendar field name such as YEAR or MONTH. The
        // shift starts from the current moment.
        if ("DAY".equals(unit)) unit = "DAY_OF_MONTH";
        if ("WEEK".equals(unit)) unit = "WEEK_OF_MONTH";
        return shift(new Date(), unit, count.intValue());
    }

    /**
     * Przesuwa datê o podan± ilo¶æ jednostek czasu. Funkcja uwzglednia zmiane
     * czasu letniego na zimowy oraz przejscie z roku na kolejny.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                data
     * @param unit
     *                jednostka czasu - rok (YEAR), miesi±c(MONTH), tydzieñ
     *                (WEEK), dzieñ (DAY).
     * @param count
     *                ile razy nale¿y przesun±æ datê
     * @return data przesuniêta o odpowiedni± ilo¶æ tygodni, miesiêcy lub lat.
     * @throws PalioException
     *                 jakis b³±d it.p.
     */
    public static Date shift(Date date, String unit, Long count)
            throws PalioException
    {
        if (date == null || unit == null || count == null) return null;
        if ("DAY".equals(unit)) unit = "DAY_OF_MONTH";
        if ("WEEK".equals(unit)) unit = "WEEK_OF_MONTH";
        // count.intValue() keeps only the low 32 bits, so counts outside the int range wrap to a
        // different value.
        return shift(date, unit, count.intValue());
    }

    /**
     * Zwraca datê przesuniêt± o podan± ilo¶æ tygodni, miesiêcy lub lat.
     * Uwzglednia zmiane czasu letniego na zimowy.
     * 
     * @param date
     *                data
     * @param unit
     *                jednostka czasu - nazwa pola GregorianCalendar.
     * @param count
     *                ile jednostek czasu przesun±æ.
     * @return data przesuniêta o odpowiedni± ilo¶æ tygodni, miesiêcy lub lat.
     * @throws PalioException -
     *                 wyj±tek
     */
    private static Date shift(Date date, String unit, int count)
            throws PalioException
    {
        try
        {
            // Reflection reads the public static int constant named unit, and constants inherited
            // from Calendar are found too. The argument to getInt is ignored for a static field.
            // An unknown or wrongly cased name fails with NoSuchFieldException, which is rethrown
            // as PalioException.
            int c_unit = GregorianCalendar.class.getField(unit).getInt(
                    GregorianCalendar.class);
            GregorianCalendar cl = new GregorianCalendar();
            cl.setTime(date);
            // add carries overflow into larger fields, unlike roll below.
            cl.add(c_unit, count);
            return cl.getTime();
        }
        catch (Exception e)
        {
            throw new PalioException(e);
        }
    }

    /**
     * Zwraca dzieñ tygodnia w postaci numerycznej. Jako pierwszy dzieñ
     * przyjmowana jest <b>Niedziela</b> = 1.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.dayOfWeek
     * @return numer dnia tygodnia dla aktualnej daty.
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     */
    public static Long dayOfWeek()
    {
        return dayOfWeek(new Date());
    }

    /**
     * Zwraca dzieñ tygodnia w postaci numerycznej. Jako pierwszy dzieñ
     * przyjmowana jest <b>Niedziela</b> = 1.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.dayOfWeek_DayOfWeekNumber
     * @param date
     *                data
     * @return numer dnia tygodnia dla podanej daty.
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     */
    public static Long dayOfWeek(Date date)
    {
        if (date == null) return null;
        GregorianCalendar cl = new GregorianCalendar();
        cl.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, in the JVM's default time zone.
        return new Long(cl.get(GregorianCalendar.DAY_OF_WEEK));
    }

    /**
     * Zwraca nazwê dnia tygodnia na podstawie podanej tablicy nazw.
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                data
     * @param names
     *                tablica nazw dni (np. 'array_NAMEOFDAYS')
     * @return Nazwa dnia w postaci zgodnej z podan± tablic±.
     */
    public static Object nameOfDay(Date date, Object[] names)
    {
        if (date == null) return null;

        GregorianCalendar cl = new GregorianCalendar();
        cl.setTime(date);
        // names needs at least seven entries, Sunday first. The index is DAY_OF_WEEK minus one, so
        // it runs from 0 to 6.
        return names[cl.get(GregorianCalendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Zwraca polsk± nazwê dnia tygodnia.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.nameOfDayPL_DayOfWeekNamePL
     * @param date
     *                data
     * @return nazwa dnia tygodnia (po polsku)
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     */
    public static String nameOfDayPL(Date date)
    {
        return (String) nameOfDay(date, DAYS_PL);
    }

    /**
     * Inkrementuje pole typu data (np. dzieñ miesi±ca) podanej daty na
     * podan± liczbê. W przypadku przekroczenia zakresu pole jest zawijane,
     * bez zmiany wiekszych pol (GregorianCalendar.roll). <br>
     * Uwaga! Funkcja <b><u>nie</u></b> uwzglêdnia dni wakcaji i przej¶cia na
     * czas letni/zimowy i nie powinno byæ jej u¿ywane do inkrementacji.
     * 
     * @palio.name {@value palio.Constants#PALIO_MODULE_TIME}.roll_Date_Field_Value
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                date do inkrementacji, gdy date = null funkcja zwraca null.
     * @param field
     *                nazwa pola, na którym nale¿y operowaæ, gdy field = null
     *                zwracana jest wejsciowa wartosc date.
     * @param value
     *                wartosc na jak± nale¿y zinkrementowaæ dane pole, gdy value =
     *                null zwracana jest wejsciowa wartosc date.
     * @return data z odpowiednio zmodyfikowanym polem (wyrazonym w date).
     * @throws PalioException -
     *                 wyj±tek
     * @see java.util.GregorianCalendar
     */
    public static Date roll(Date date, String field, Long value)
            throws PalioException
    {
        if (date == null) return null;
        if (field == null || value == null) return date;

        try
        {
            GregorianCalendar cl = new GregorianCalendar();
            cl.setTime(date);
            // The field name is resolved as in shift. roll wraps only that field: rolling MONTH by
            // 1 from December gives January of the same year, and rolling DAY_OF_MONTH by 1 from
            // the last day gives the 1st of that month.
            cl.roll(GregorianCalendar.class.getField(field).getInt(cl), value
                    .intValue());
            return cl.getTime();
        }
        catch (Exception e)
        {
            throw new PalioException(e);
        }
    }

    /**
     * Tworzy tablicê obiektów Date z datami z tygodnia podanej daty (od
     * niedzieli do soboty, z czasem podanej daty).
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date
     *                dowolna data z bie¿±cego tygodnia. Domy¶lnie (jak null)
     *                brana dzisiejsza (now).
     * @return Tablica 7-elementowa dat (czas jak w podanej dacie).
     */
    public static Object[] weekDates(Date date)
    {
        if (date == null) date = new Date();
        GregorianCalendar cl = new GregorianCalendar();
        cl.setTime(date);
        // Moves back DAY_OF_WEEK minus one days to the Sunday of the same week, keeping the time.
        // A Wednesday (4) moves back 3 days.
        cl.add(GregorianCalendar.DAY_OF_WEEK, (-1)
                * (cl.get(GregorianCalendar.DAY_OF_WEEK) - 1));
        Object[] ret = new Object[7];
        for (int i = 0; i < 7; i++)
        {
            // getTime returns a new Date each time, so the seven entries are independent objects.
            ret[i] = cl.getTime();
            cl.add(GregorianCalendar.DAY_OF_WEEK, 1);
        }
        return ret;
    }

    /**
     * Sprawdza czy data 1 jest wcze¶niejsza od daty 2
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date1
     *                pierwsza data do porównania, je¿eli null, to zwraca null.
     * @param date2
     *                druga data do porównania, je¿eli null, to zwraca null.
     * @return <i>null</i> - jezeli data1 lub data2 rowna sie null,<br>
     *         <i>true</i> - je¿eli datal < data2 <br>
     *         <i>false</i>- w przeciwnym wypadku.
     */
    public static Boolean before(Date date1, Date date2)
    {
        if (date1 == null || date2 == null) return null;
        // Null in either argument yields null rather than false, so callers must handle three
        // outcomes.
        return (date1.compareTo(date2) < 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Sprawdza czy data 1 jest pó¼niejsza od daty 2
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * @param date1
     *                pierwsza data do porównania, je¿eli null, to zwraca null.
     * @param date2
     *                druga data do porównania, je¿eli null, to zwraca null.
     * @return <i>null</i> - jezeli data1 lub data2 rowna sie null,<br>
     *         <i>true</i> - je¿eli datal > data2 <br>
     *         <i>false</i>- w przeciwnym wypadku.
     */
    public static Boolean after(Date date1, Date date2)
    {
        if (date1 == null || date2 == null) return null;
        return (date1.compareTo(date2) > 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Zwraca ró¿nicê miêdzy dwiema datami podan± w poszczególnych polach
     * (annos,months,days,hours,minutes,seconds). Wynik zawsze bêdzie
     * wyra¿ony wzglêdem wczesniejszej daty. Je¿eli data1 i data2 s± równe, to
     * zwraca tablice 6 elementowa ze wszystkimi polami rownymi 0. Uwaga, w<br>
     * odliczaniu ró¿nicy miêdzy datami <b>nie s± uwzglêdniane dni wakcyjne</b>
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * 
     * @param date1 -
     *                pierwsza data do porównania, je¿eli null, to zwraca null.
     * @param date2 -
     *                druga data do porównania, je¿eli null, to zwraca null.
     * @return Tablica 6-elementowa zawieraj±ca ró¿nice co do poszczególnych
     *         pól[annos,months,days,hours,minutes,seconds], je¿eli jedna z dat
     *         wynosi null, to funkcja zwraca null.
     * @throws ParseException -
     *                 wyj±tek
     */
    public static Object[] compareByField(Date date1, Date date2)
            throws ParseException
    {
        // Compares dates only; the times of day are ignored.
        return compareByField(date1, date2, Boolean.FALSE);
    }

    /**
     * Zwraca ró¿nicê miêdzy dwiema datami podan± w poszczególnych polach
     * (annos,months,days,hours,minutes,seconds). Wynik zawsze bêdzie
     * wyra¿ony wzglêdem wczesniejszej daty. Je¿eli data1 i data2 s± równe, to
     * zwraca tablice 6 elementowa ze wszystkimi polami rownymi 0. Uwaga, w<br>
     * odliczaniu ró¿nicy miêdzy datami <b>nie s± uwzglêdniane dni wakacyjne</b>
     * 
     * @palio.availability GUI, NOTGUI, EVENTS, NOTEVENTS
     * 
     * @param date1 -
     *                pierwsza data do porównania, je¿eli null, to zwraca null.
     * @param date2 -
     *                druga data do porównania, je¿eli null, to zwraca null.
     * @param exact -
     *                true oznacza ¿e obie daty maj± uwzglêdniaæ czas, false
     *                oznacza ¿e ma byæ porównana sama data.
     * @return Tablica 6-elementowa zawieraj±ca ró¿nice co do poszczególnych
     *         pól[annos,months,days,hours,minutes,seconds], je¿eli jedna z dat
     *         wynosi null, to funkcja zwraca null.
     * @throws ParseException -
     *                 wyj±tek
     */
    public static Object[] compareByField(final Date date1, final Date date2,
            Boolean exact) throws ParseException
    {
        if (date1 == null || date2 == null) return null;
        Date date1Parsed = date1, date2Parsed = date2;
        if (!exact.booleanValue())
        {
            // Date-only mode cuts both values to local midnight, so two moments on the same day
            // compare equal and all six fields come out zero.
            synchronized (YYYYMMDD)
            {
                date1Parsed = YYYYMMDD.parse(YYYYMMDD.format(date1));
                date2Parsed = YYYYMMDD.parse(YYYYMMDD.format(date2));
            }
        }

        int result = date1Parsed.compareTo(date2Parsed);

        // After this swap date1Parsed is always the later date, so the field subtractions below
        // start from non-negative totals and need only borrows.
        if (result < 0)
        {
            Date d = date1Parsed;
            date1Parsed = date2Parsed;
            date2Parsed = d;
        }
        else if (result == 0) return new Object[] { Constants.LONG_ZERO,
                Constants.LONG_ZERO, Constants.LONG_ZERO, Constants.LONG_ZERO,
                Constants.LONG_ZERO, Constants.LONG_ZERO };

        GregorianCalendar cl = new GregorianCalendar();

        cl.setTime(date1Parsed);
        int annos = cl.get(GregorianCalendar.YEAR);
        int months = cl.get(GregorianCalendar.MONTH);
        int days = cl.get(GregorianCalendar.DAY_OF_MONTH);
        int hours = cl.get(GregorianCalendar.HOUR_OF_DAY);
        int minutes = cl.get(GregorianCalendar.MINUTE);
        int seconds = cl.get(GregorianCalendar.SECOND);

        cl.setTime(date2Parsed);
        annos -= cl.get(GregorianCalendar.YEAR);
        months -= cl.get(GregorianCalendar.MONTH);
        days -= cl.get(GregorianCalendar.DAY_OF_MONTH);
        hours -= cl.get(GregorianCalendar.HOUR_OF_DAY);
        minutes -= cl.get(GregorianCalendar.MINUTE);
        seconds -= cl.get(GregorianCalendar.SECOND);

        if (seconds < 0)
        {
            seconds += 60;
            minutes--;
        }
        if (minutes < 0)
        {
            minutes += 60;
            hours--;
        }
        if (hours < 0)
        {
            hours += 24;
            // Only exact mode borrows a day here, since in date-only mode both times were cut to
            // midnight above.
            if (exact.booleanValue()) days--;
        }
        if (days < 0)
        {
            // The borrow uses the length of the earlier date's month, because cl now holds
            // date2Parsed. Example: later day 3 of March and earlier day 28 of January give days 3
            // - 28 = -25, +31 = 6, and months 2 - 0 - 1 = 1, so the result is 1 month 6 days.
            days += cl.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
            months--;
        }
        if (months < 0)
        {
            // MONTH is zero-based (0 to 11), so a negative difference borrows 12 months from the
            // year count.
            months += 12;
            annos--;
        }
        return new Object[] { new Long(annos), new Long(months),
                new Long(days), new Long(hours), new Long(minutes),
                new Long(seconds) };
    }

}
