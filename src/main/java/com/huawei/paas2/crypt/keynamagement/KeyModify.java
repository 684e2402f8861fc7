package com.huawei.paas2.crypt.keynamagement;

/**
 * keymanager带外改密接口
 * <br>
 *
 */
public interface KeyModify
{

    /**
     * Operation names, one for each of the three methods declared below.
     */
    String MODIFY ="MODIFY";

    String BACKUP ="BACKUP";

    String ROLLBACK ="ROLLBACK";
    /**
     * 密钥变更
     * <br>
     */
    boolean modify();

    /**
     * 备份文件
     * <br>
     */
    boolean backup();

    /**
     * 恢复文件
     * <br>
     */
    boolean rollback();
}
