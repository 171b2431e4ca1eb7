package billinginternal;

import java.util.Collections;
import java.util.List;

/** The empty list that the billing client hands to listeners when a query brings back nothing. */
public final class ImmutableItemList {

    public static final List<Object> EMPTY = Collections.emptyList();

    private ImmutableItemList() {
    }
}
