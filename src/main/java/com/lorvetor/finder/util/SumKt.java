package com.lorvetor.finder.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class SumKt {
    /**
     * Applies the selector to every element and adds the results; an empty list sums to 0, and
     * overflow wraps as in plain long addition.
     */
    public static final <E> long sumLongBy(ArrayList<E> list, Function1<? super E, Long> selector) {
        Iterable<E> iterable = list;
        Collection<Long> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator<E> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            E obj = iterator.next();
            arrayList.add(Long.valueOf(selector.invoke(obj).longValue()));
        }
        return CollectionsKt.sumOfLong((List<Long>) arrayList);
    }
}
