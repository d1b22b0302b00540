// Stand-in for the Baidu map SDK's DrivingRoutePlanOption: start, pass-by points, end and policy.
package com.baidu.mapapi.search.route;

import java.util.List;

public class DrivingRoutePlanOption {
    /**
     * Only distance-first exists here; the SDK also has time-first and jam-avoiding policies.
     */
    public enum DrivingPolicy { ECAR_DIS_FIRST }

    PlanNode from;
    PlanNode to;
    List<PlanNode> passBy;
    DrivingPolicy policy;

    public DrivingRoutePlanOption from(PlanNode from) {
        this.from = from;
        return this;
    }

    public DrivingRoutePlanOption to(PlanNode to) {
        this.to = to;
        return this;
    }

    public DrivingRoutePlanOption passBy(List<PlanNode> passBy) {
        this.passBy = passBy;
        return this;
    }

    public DrivingRoutePlanOption policy(DrivingPolicy policy) {
        this.policy = policy;
        return this;
    }
}
