package com.naver.kaleido;

/**
 * Options for a new data type. Both may be left unset: the client's default ACL is then used and
 * no pull size is recorded.
 */
public class DataTypeOptions {
    private KaleidoAcl acl;
    private Integer maxPullOperationSize;

    public KaleidoAcl getAcl() {
        return acl;
    }

    public void setAcl(KaleidoAcl acl) {
        this.acl = acl;
    }

    public Integer getMaxPullOperationSize() {
        return maxPullOperationSize;
    }

    public void setMaxPullOperationSize(Integer maxPullOperationSize) {
        this.maxPullOperationSize = maxPullOperationSize;
    }
}
