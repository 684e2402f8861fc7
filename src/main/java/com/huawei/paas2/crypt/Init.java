/*
 * Command-line setup that writes key files at paths resolved through KeyManager.findPathByName.
 * With no arguments it replaces both the root key file and the default work key file. With one
 * argument it regenerates only the work key named by that argument. With two arguments it builds
 * the work key named second from the existing work key named first. Paths pass checkPath and
 * FileUtils.isSecureFile, then any old target is deleted, and the root key is generated before the
 * work key. Failures are logged and end the run quietly, except a KeyException from
 * findPathByName, which propagates out of main.
 */
package com.huawei.paas2.crypt;

import java.io.File;

import org.apache.log4j.Logger;

public final class Init {

    private static final Logger LOG = Logger.getLogger(Init.class);

    /**
     * The root path is resolved in every mode, because the work key is always generated against
     * rootFile.
     */
    public static void main(String[] args) throws KeyException {
        String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
        String workPath = null;
        boolean isNeedRootFile = true;
        File oldWorkKey = null;
        
        // Any non-empty argument array turns off root regeneration, so the existing root file is
        // reused; only arrays of length 1 or 2 set workPath.
        if (args != null && args.length > 0) {
            if (args.length == 1 && args[0] != null && args[0].length() > 0) {
                workPath = KeyManager.findPathByName(args[0]);
            }
            
            if (args.length == 2 && args[0] != null && args[0].length() > 0 && args[1] != null && args[1].length() > 0) {
                String oldWorkPath = KeyManager.findPathByName(args[0]);
                // The old work key is checked together with the root path before the new work path
                // is even resolved.
                if (!KeyManager.checkPath(rootPath, oldWorkPath)) {
                    LOG.error("can not find file");
                    return;
                }
                // oldWorkKey stays null in the other modes, and generateWorkKey receives that null
                // as its original.
                oldWorkKey = new File(oldWorkPath);
                // the old work key must exist
                if (!oldWorkKey.exists()) {
                    LOG.error("common_shared.key " + oldWorkKey.getName() + " is not exists");
                    return;
                }
                workPath = KeyManager.findPathByName(args[1]);
            }
            
            isNeedRootFile = false;
        } else {
            workPath = KeyManager.findPathByName(Constants.WORK_FILE);
        }

        if(!KeyManager.checkPath(rootPath, workPath)) {
            LOG.error("can not find file");
            return;
        }
        
        File rootFile = new File(rootPath);
        // The secure-file check runs before any deletion, so a rejected path leaves existing keys
        // untouched.
        if (!FileUtils.isSecureFile(workPath)) {
            LOG.error("create work file fail");
            return ;
        }
        
        File workFile = new File(workPath);
        
        // delete predecessor workkey
        if(workFile.exists()) {
            // A failed delete is only logged; generation still goes ahead over the old file.
            boolean deleteResult = workFile.delete();
            if(!deleteResult) {
                LOG.error("workFile delete error.");
            }
        }
        
        // The root key must be rebuilt first, since the following generateWorkKey call reads
        // rootFile.
        if (isNeedRootFile) {
            if(rootFile.exists()) {
                boolean delFileResult = rootFile.delete();
                if(!delFileResult) {
                    LOG.error("delete root file fail");
                }
            }
            try{
                KeyManager.generateRootKey(null, rootFile);
            } catch (KeyException e) {
                LOG.error("create root file fail");
                return;
            }
        }
        
        try{
            KeyManager.generateWorkKey(rootFile, oldWorkKey, workFile);
        } catch (KeyException e) {
            LOG.error("create work file fail");
            return;
        }
        
        if (isNeedRootFile) {
            LOG.info("initializes the root and work success");
        } else {
            LOG.info("initializes the work success");
        }
        
    }

}
