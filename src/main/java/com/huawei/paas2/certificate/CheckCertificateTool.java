/*
 * Checks the certificates in a JKS keystore for expiry, either once through handCertificate or
 * every day through checkCertificate. checkCertificate validates its arguments, wraps
 * handCertificate in a TimerTask, and schedules it on a new Timer to start at today's given time
 * and repeat every 24 hours. handCertificate loads every certificate, closes the file, and then
 * tests each one. checkDate tells whether a certificate is valid now, and handleOverDate with
 * addDay tells whether it is still valid overDate days later. The first certificate that fails
 * ends the check with a CertificateException whose message names only the file, not its full path.
 */
package com.huawei.paas2.certificate;

import com.huawei.paas2.crypt.FileUtils;
import com.huawei.paas2.crypt.impl.KeyManagerImpl;
import com.huawei.paas2.crypt.utils.FortifyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 通过定时任务检测证书过期或即将过期的工具类
 * <p> 此工具类只有定时任务的检测，并无任何处理动作。如需自定义输出结果，请借鉴CheckCertificateTool类的handCertificate方法 </p>
 * The class is used to check certificate expired
 */
public class CheckCertificateTool
{
    // 日志对象
    private static final Logger LOG = Logger.getLogger(CheckCertificateTool.class);

    // 设置一天的时间间隔
    private static final long PERIOD_DAY = 24 * 60 * 60 * 1000;

    // 参数的长度
    private static final int PARAMS_LENGTH = 3;

    // 索引
    private static final int THIRD_PARAM_INDEX = 2;

    // 小时的最大值
    private static final int TWENTY_THREE = 23;

    // 分钟、秒的最大值
    private static final int FIFTY_NINE = 59;

    /**
     * 检测证书的定时任务
     * <p>每天在指定时间点检测证书是否过期或即将过期，结果以告警日志输出</p>
     *
     * @param path certificate的保存的目录
     * @param pwd certificate的密码
     * @param overDate certificate过期时间
     * @param commonName 证书通用名（未使用）
     * @param time 执行的时间点（每天执行一次）
     * @throws CertificateException 异常对象
     */
    public static void checkCertificate(final String path, final String pwd, final int overDate, String commonName,
        int[] time) throws CertificateException
    {
        // 参数不能为为null
        if (KeyManagerImpl.isEmpty(path) || KeyManagerImpl.isEmpty(pwd) || null == time || time.length < PARAMS_LENGTH)
        {
            // This check runs before any scheduling, so a bad call never starts a Timer. time
            // needs at least three entries (hour, minute, second), and any further entries are
            // ignored.
            throw new CertificateException("The method parameter is null");
        }

        // 小时
        int hour = time[0];

        // 分钟
        int minute = time[1];

        // 秒
        int second = time[THIRD_PARAM_INDEX];

        // The hour must be 0-23, and minute and second must be 0-59; for example {24, 0, 0} is
        // rejected here.
        if (hour > TWENTY_THREE || hour < 0 || minute < 0 || minute > FIFTY_NINE || second > FIFTY_NINE
            || second < 0)
        {
            throw new CertificateException(
                "The time of check certificate does not comply with the time format, please check it.");
        }

        // 如果小于0，属于非法参数，抛异常处理
        if (overDate < 0)
        {
            // An overDate of 0 is allowed and means only current validity is checked, because
            // handleOverDate skips the look-ahead for values not above 0.
            throw new CertificateException(
                "The over date of check certificate is not be less than 0, please check it");
        }

        // 定义一个定时任务
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // Each run reloads the keystore from disk, so a file replaced between runs is
                    // read on the next day's run.
                    handCertificate(path, pwd, overDate);
                }
                catch (CertificateException e)
                {
                    // A failure is only logged, so run returns normally and a run that finds an
                    // expired certificate does not end the daily schedule.
                    LOG.warn("Check certificate exception: " + FortifyUtils.getErrorMsg(e));
                }
            }
        };

        // 获取当前时间
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based, but it is passed straight back to set, so the date stays the same.
        // MILLISECOND keeps its current value, so the first run can come up to 999 ms after the
        // given second.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        // 设置当天的执行时间点
        calendar.set(year, month, day, hour, minute, second);

        // 定时任务的第一次执行时间
        Date date = calendar.getTime();
        // Each call creates a new Timer with its own non-daemon thread. If today's time has
        // already passed, schedule runs the task at once, and then PERIOD_DAY (86,400,000 ms)
        // after each run.
        Timer timer = new Timer();

        // 每间隔一天执行一次
        timer.schedule(task, date, PERIOD_DAY);
    }

    /**
     * 为当前时间增加若干天
     *
     * @param date 日期
     * @param num 天数
     * @return 日期
     */
    private static Date addDay(Date date, int num)
    {
        // Calendar.add carries over month and year boundaries, so adding 5 days to the 30th of a
        // 31-day month gives the 4th of the next month.
        Calendar startDT = Calendar.getInstance();
        startDT.setTime(date);
        startDT.add(Calendar.DAY_OF_MONTH, num);
        return startDT.getTime();
    }

    /**
     * 检测日期是否过期
     *
     * @param date 日期
     * @param x509Certificate X509Certificate
     * @return 是否在有效期内
     * @throws CertificateException 异常对象
     */
    private static boolean checkDate(Date date, X509Certificate x509Certificate) throws CertificateException
    {
        // Only a null argument throws; a date outside the validity period is reported as false,
        // not as an exception.
        if (null == date || null == x509Certificate)
        {
            throw new CertificateException("checkDeadline, error message : the method parameter is empty");
        }
        boolean isInDate = true;
        try
        {
            // checkValidity throws CertificateExpiredException when date is after getNotAfter, and
            // CertificateNotYetValidException when it is before getNotBefore. Both become false,
            // so callers cannot tell the two apart.
            x509Certificate.checkValidity(date);
        }
        catch (CertificateExpiredException e)
        {
            isInDate = false;
        }
        catch (CertificateNotYetValidException e)
        {
            isInDate = false;
        }

        return isInDate;
    }

    /**
     * 处理期限过期时间
     *
     * @param day 过期天数
     * @param x509Certificate 证书
     * @return 是否处理成功
     * @throws CertificateException 处理异常
     */
    private static boolean handleOverDate(int day, X509Certificate x509Certificate) throws CertificateException
    {
        // 当前期限加上期限天数是否过期
        if (day > 0)
        {
            // Asks whether the certificate is still valid day days from now. With day 30 and
            // notAfter 10 days ahead, checkDate gets a date past notAfter and returns false. A day
            // of 0 or less skips this and counts as valid.
            return checkDate(addDay(new Date(), day), x509Certificate);
        }
        return true;
    }

    /**
     * 读取证书
     *
     * @param path 证书文件的路径，包括文件名
     * @param pwd 证书文件的密码
     * @param overDate 判断证书会在overDate日后过期
     * @throws CertificateException 自定义异常
     */
    public static void handCertificate(String path, String pwd, int overDate) throws CertificateException
    {
        KeyStore keyStore = null;
        // Declared before the try so the finally block can close the stream whichever way the try
        // ends.
        InputStream keyStoreIs = null;

        // KeyStore中的certificate
        List<X509Certificate> x509certificateList = new ArrayList<X509Certificate>();

        // 截取文件名用于后续的错误提示时不提示整个路径
        String fileName = new File(path).getName();

        try
        {
            // 检测文件的安全性
            if (!FileUtils.isSecureFile(path))
            {
                // When FileUtils.isSecureFile rejects the path, the keystore is never opened. This
                // exception is not among the caught types, so it reaches the caller unchanged
                // while finally still runs.
                throw new CertificateException(
                    "Read keystore [" + fileName + "] is not security or not a regular file.");
            }

            keyStore = KeyStore.getInstance("JKS");
            keyStoreIs = new FileInputStream(path);
            // A wrong password or a damaged file surfaces as an IOException from load. The catch
            // below wraps it with the file name. java.security.cert.CertificateException is
            // written in full there because the simple name means this package's exception.
            keyStore.load(keyStoreIs, pwd.toCharArray());
            Enumeration aliases = keyStore.aliases();
            List<X509Certificate> tempList = new ArrayList<X509Certificate>();

            while (aliases.hasMoreElements())
            {
                // aliases lists key and certificate entries alike. For a key entry getCertificate
                // gives the first certificate of its chain; for an alias holding no certificate it
                // gives null, and that alias is skipped.
                Certificate certificate = keyStore.getCertificate(aliases.nextElement().toString());
                if (null != certificate)
                {
                    tempList.add((X509Certificate) certificate);
                }
            }

            // 对tempList进行倒叙处理
            for (int i = tempList.size() - 1; i >= 0; i--)
            {
                // The list is reversed, so certificates are checked from the last alias returned
                // by aliases back to the first. This decides which certificate is reported when
                // several fail.
                x509certificateList.add(tempList.get(i));
            }
        }
        catch (KeyStoreException | NoSuchAlgorithmException | java.security.cert.CertificateException | IOException e)
        {
            // 抛出异常
            throw new CertificateException("Read keystore [" + fileName + "] exception: " + FortifyUtils.getErrorMsg(e));
        }
        finally
        {
            // A close error is only logged, so it never replaces the exception being thrown and
            // never fails a load that succeeded.
            if (keyStoreIs != null)
            {
                try
                {
                    keyStoreIs.close();
                }
                catch (IOException e)
                {
                    LOG.error("close keyStore [" + fileName + "] inputStream failed.");
                }
            }
        }

        // 循环判断
        for (X509Certificate x509Certificate : x509certificateList)
        {
            // 判断是否过期
            if (!checkDate(new Date(), x509Certificate))
            {
                // Checked before the look-ahead, so a certificate that is already expired or not
                // yet valid gets this message instead of the will-expire one. The loop stops at
                // the first certificate that fails.
                throw new CertificateException("Certificate file [" + fileName + "] has expired.");
            }

            // 判断快要过期
            boolean dateFlag = true;
            try
            {
                // Any CertificateException from the look-ahead is treated the same as "expires
                // within overDate days".
                dateFlag = handleOverDate(overDate, x509Certificate);
            }
            catch (CertificateException e)
            {
                dateFlag = false;
            }

            // 快要过期
            if (!dateFlag)
            {
                // The notAfter time is printed by getDateFormat in the JVM's default time zone.
                throw new CertificateException(
                    "Certificate file [" + fileName + "] will expire in " + getDateFormat(x509Certificate.getNotAfter()));
            }
        }
    }

    /**
     * 返回日期字符串值信息
     *
     * @param date Date类型时间参数
     * @param format 时间格式
     * @return 日期字符串值信息
     */
    private static String getDateFormat(Date date, String format)
    {
        // Each call builds its own SimpleDateFormat, so no formatter instance is shared between
        // the timer thread and other callers.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * 返回日期字符串值信息（默认格式yyyy-MM-dd HH:mm:ss/zzz）
     *
     * @param date Date类型时间参数
     * @return 日期字符串值信息
     */
    private static String getDateFormat(Date date)
    {
        // zzz prints the time zone's short name after the slash.
        String format = "yyyy-MM-dd HH:mm:ss/zzz";

        return getDateFormat(date, format);
    }
}
