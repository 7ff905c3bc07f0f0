/*
 * Wraps ArrayList with query-style helpers: select and selectMany map elements, where filters, any
 * and all test a predicate, and aggregate folds selected numbers into a min, max, sum or average.
 * Each query builds and returns a new JLinq and leaves the source list untouched, so calls can
 * chain, as in list.where(p).select(f).first(). The nested S and W interfaces are the mapping and
 * predicate callbacks that these methods take.
 */
package de.brinobex.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JLinq<E>extends ArrayList<E> {
    private static final long serialVersionUID = -6144096051231301048L;
    public JLinq()
    {
    }
    /**
     * Copies the elements of the given collection in its iteration order, casting each one to E.
     */
    public <I> JLinq(Collection<I> list)
    {
        for(Object o : list)
            add((E)o);
    }
    public <O>JLinq<O> select(S<E, O> selector)
    {
        JLinq<O> out = new JLinq<O>();
        for(E e : this)
            out.add(selector.s(e));
        return out;
    }
    /**
     * Flattens the lists that the selector returns: each list is appended whole and in order, so
     * elements mapping to [a, b] and [c] give [a, b, c].
     */
    public <O>JLinq<O> selectMany(S<E, ArrayList<O>> selector)
    {
        JLinq<O> out = new JLinq<O>();
        Iterator<E> iterator = this.iterator();
        while(iterator.hasNext())
        {
            E e = iterator.next();
            for(O o : selector.s(e))
                out.add(o);
        }
        return out;
    }
    public JLinq<E> where(W<E> predicate)
    {
        JLinq<E> out = new JLinq<E>();
        for(E e : this)
            if(predicate.w(e))
                out.add(e);
        return out;
    }
    /**
     * An empty list gives false here, while all gives true on it. Both stop at the first element
     * that decides the result.
     */
    public boolean any(W<E> predicate)
    {
        for(E e : this)
            if(predicate.w(e))
                return true;
        return false;
    }
    public boolean all(W<E> predicate)
    {
        for(E e : this)
            if(!predicate.w(e))
                return false;
        return true;
    }
    /**
     * Returns null for an empty list, which a caller can't tell apart from a stored null element.
     */
    public E first()
    {
        return size() > 0 ? this.get(0) : null;
    }
    public E last()
    {
        return size() > 0 ? this.get(size() - 1) : null;
    }
    /**
     * The first selected value is kept as returned, and later ones are combined as doubles. For
     * Avg the running sum is divided by size() at the end, so values 2, 4, 9 give 2, then 6.0,
     * then 15.0, then 5.0. An empty list yields null for every type, and a one-element list
     * returns the selector's own Number for Min, Max and Sum.
     */
    public Number aggregate(S<E, Number> selector, AggregationTypes type)
    {
        Number out = null;
        for(E e : this)
        {
            Number current = selector.s(e);
            if(out == null)
            {
                out = current;
                continue;
            }
            switch(type)
            {
                case Max:
                    out = fromDouble(Math.max(toDouble(out), toDouble(current)));
                    break;
                case Min:
                    out = fromDouble(Math.min(toDouble(out), toDouble(current)));
                    break;
                case Avg:
                case Sum:
                    out = fromDouble(toDouble(out) + toDouble(current));
                    break;
            }
        }
        if(size() > 0 && type == AggregationTypes.Avg) {out = fromDouble(toDouble(out)/size());}
        return out;
    }
    private Double toDouble(Number value)
    {
        return value.doubleValue();
    }
    private Number fromDouble(Double value)
    {
        return value;
    }
    public Number min(S<E, Number> selector)
    {
        return aggregate(selector, AggregationTypes.Min);
    }
    public Number max(S<E, Number> selector)
    {
        return aggregate(selector, AggregationTypes.Max);
    }
    public Number sum(S<E, Number> selector)
    {
        return aggregate(selector, AggregationTypes.Sum);
    }
    public Number avg(S<E, Number> selector)
    {
        return aggregate(selector, AggregationTypes.Avg);
    }
    public static interface S<E, O>
    {
        O s(E e);
    }
    public static interface W<E>
    {
        boolean w(E e);
    }
    public enum AggregationTypes
    {
        Min,
        Max,
        Sum,
        Avg;
    }
}
