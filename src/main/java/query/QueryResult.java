/*
 * Plain data for one query's outcome, filled by MiniProgramPayHelper.queryTradeResult and read by
 * QueryCallback.handle; resultMap starts empty rather than null, and toString feeds the query's
 * log line.
 */
package query;

import java.util.HashMap;

import funcode.FunCode;

/**
 * A query's outcome: the answer's fields, or the error, or that no answer came in time.
 */
public class QueryResult {

    public FunCode funCode = null;
    public HashMap<String, String> resultMap = new HashMap<String, String>();
    public String errorCode = null;
    public String errorMessage = null;
    public boolean timeout = false;

    @Override
    public String toString() {
        return "QueryResult{funCode=" + funCode + ", resultMap=" + resultMap + ", errorCode=" + errorCode
                + ", errorMessage=" + errorMessage + ", timeout=" + timeout + "}";
    }
}
