// Stand-in for the Play Billing library's SkuDetailsParams (decompiled into query).
package query;

import java.util.List;

public final class QueryRequest {
    public List<String> skuList;
}
