/*
 * Measures elapsed time as a pausable stopwatch with a name and a log of start and stop times.
 * start marks the running interval and stop folds it into the stored total, so reads add the
 * running part while timing. getValue rounds that running part down to the increment, and
 * getExactValue does not. toString writes the state as '.'-separated text, and parseString reads
 * the same fields back into this instance.
 */
package nu.valvaren.pets.midlet;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Pausable stopwatch: value holds the completed milliseconds, and startTime holds the start of the
 * running interval.
 */
public class Timer {
    private String name ;
    /**
     * Timestamps in milliseconds as decimal strings, one appended by each start and each stop.
     */
    private Vector history = new Vector() ;
    private long value = 0 ;
    private boolean timing = false ;
    /**
     * Step in milliseconds to which getValue rounds the running interval; reset returns it to 1.
     */
    private long increment = 1 ;
    protected long startTime ;

    public Timer(long value , boolean timing) {
        this.value = value ;
        this.timing = timing ;
        }

    public String getName() {
        return name ;
    }

    public void setName(String name) {
        this.name=name;
    }

    public Enumeration getHistory() {
        return this.history.elements() ;
    }

    public void start() {
        this.timing = true ;
        this.startTime = System.currentTimeMillis() ;
        // A second clock read, so this entry can differ slightly from startTime.
        this.history.addElement(Long.toString(System.currentTimeMillis())) ;
        }

    /**
     * Assumes start ran first; otherwise an old or unset startTime is counted.
     */
    public void stop() {
        this.timing = false ;
        // Adds the finished interval to the total, e.g. startTime 1000 and now 4500 add 3500 ms.
        this.value += System.currentTimeMillis()-this.startTime ;
        this.history.addElement(Long.toString(System.currentTimeMillis())) ;
        }

    public boolean isTiming() {
        return this.timing ;
    }

    public void reset() {
        this.value = 0 ;
        this.timing = false ;
        this.increment = 1 ;
        // A fresh Vector, so enumerations taken earlier still walk the old entries; name and
        // startTime are kept.
        this.history = new Vector() ;

    }

    /**
     * Rounds running time to increment steps; an increment below 1 leaves it unrounded.
     * With increment 10, 5 ms elapsed gives 5, 15 ms gives 10 and 35 ms gives 30.
     */
    public long getValue() {
        if (this.timing) {
        long actualTime = System.currentTimeMillis();
                    long dif = actualTime - this.startTime;
                    int count = 0;
                    // count advances once for each full increment elapsed
                    do {
                        // The body runs once even when increment is 0 or less, but the condition
                        // then stops with count still 0.
                        dif = dif - this.increment;
                    } while (this.increment > 0 && dif >= 0 && count++ > -1);
                    // Under one increment elapsed, no step was counted, so the raw elapsed time
                    // is used.
                    if (count == 0) {
                        dif = actualTime - this.startTime;
                    } else {
                        dif = count * this.increment;
                    }
                    return this.value + dif;
                }

                return this.value;
        }


    public long getExactValue() {
        if (this.timing) {
                long dif = System.currentTimeMillis() - this.startTime;
                return (this.value + dif);
                }
            return this.value;
        }

    public  long getIncrement() {
        return this.increment ;
    }

    public void setIncrement(long value) {
        this.increment = value ;
    }

    public void adjust(int sign , long longInc) {
        // Sign 0 adds and any other sign subtracts, with the total floored at 0: value 500 and
        // adjust(1, 800) give 0.
        if (sign == 0) this.value = this.value + longInc ;
        else this.value = this.value - longInc ;
        if (this.value < 0) this.value = 0 ;
        }

    /**
     * Layout is *name.timing.startTime.value.increment.history....#
     */
    public String toString() {
        StringBuffer s = new StringBuffer() ;
        Enumeration en ;

        s.append('*');
        s.append(this.name);
        s.append('.');
        s.append(this.timing);
        s.append('.');
        s.append(this.startTime);
        s.append('.');
        s.append(this.value);
        s.append('.');
        s.append(this.increment);
        s.append('.');

        // Each history entry is followed by its own '.', so the text before '#' ends with a dot.
        en = this.getHistory() ;
        while (en.hasMoreElements()) {
            s.append((String)en.nextElement()) ;
            s.append('.');
        }

        s.append('#');

        return s.toString() ;
    }

    public Timer parseString(String timerString) {
        int pos , rpos ;
        String substring ;

        rpos = timerString.indexOf('.') ;
        // Each field is cut between one '.' and the next, in the order toString writes them.
        this.name = timerString.substring(0 , rpos) ;

        pos = rpos+1 ;
        rpos = timerString.indexOf('.' , pos) ;
        substring = timerString.substring(pos , rpos) ;
        this.timing = substring.equals("true") ;

        pos = rpos+1 ;
        rpos = timerString.indexOf('.' , pos) ;
        substring = timerString.substring(pos , rpos) ;
        this.startTime = Long.parseLong(substring) ;

        pos = rpos+1 ;
        rpos = timerString.indexOf('.' , pos) ;
        substring = timerString.substring(pos , rpos) ;
        this.value = Long.parseLong(substring) ;

        pos = rpos+1 ;
        rpos = timerString.indexOf('.' , pos) ;
        substring = timerString.substring(pos , rpos) ;
        this.increment = Long.parseLong(substring) ;

        // Reads history entries, appended to the current history, until the '.' just found is the
        // last character of the string.
        while (rpos!=-1 & rpos!=(timerString.length()-1)) {
            pos = rpos+1 ;
            rpos = timerString.indexOf('.' , pos) ;
            substring = timerString.substring(pos , rpos) ;
            this.history.addElement(substring) ;
        }

        return this;
        }
}
