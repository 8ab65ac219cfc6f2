/*
 * Declares the comparison plan operations: create and update from a JSON string, delete by a list
 * of ids, and paged, ordered queries of plans and of comparison tasks.
 */
package kd.ai.cvp.mservice;

import java.util.List;

/**
 * Document comparison plans and the query of comparison tasks.
 */
public interface TdaPlanService {

    String createTdaPlan(String json);

    String updateTdaPlan(String json);

    String deleteTdaPlan(List<Long> ids);

    String queryTdaPlan(String name, String number, String businessObjectNumber, String creator, int pageIndex, int pageSize, String orderBy);

    String queryTdaCompareTask(String originalDoc, String compareDoc, String planName, String status, String creator,
                               String businessObjectNumber, String billId, int pageIndex, int pageSize, String orderBy);
}
