/*
 * Maps every list element through the selector into Long values, then adds them up; an empty list
 * gives 0.
 */
package com.lorvetor.finder.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class SumKt {
    public static final <E> long sumLongBy(ArrayList<E> list, Function1<? super E, Long> selector) {
        // Because an ArrayList is a Collection, the buffer is sized to the list; the fallback of
        // 10 is never used here.
        Collection<Long> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator<E> iterator = list.iterator();
        while (iterator.hasNext()) {
            E element = iterator.next();
            values.add(selector.invoke(element));
        }
        return CollectionsKt.sumOfLong(values);
    }
}
