/*
 * Reads and rewrites single settings in plain key/value text files and in XML files, and copies
 * files byte for byte. Each public read or replace method first checks the path with FileUtils and
 * then hands off to a private overload: the text path scans the file one character at a time,
 * splitting lines on '\n' and each line on the first separator; the XML path parses a DOM and
 * finds elements by tag and by attribute value. Replacements are built in memory and written back
 * only when at least one value actually changed, so an unchanged file is never rewritten.
 */
package com.huawei.paas2.crypt.keynamagement;

import com.huawei.paas2.crypt.CommonUtil;
import com.huawei.paas2.crypt.Constants;
import com.huawei.paas2.crypt.FileUtils;
import com.huawei.paas2.crypt.KeyManager;
import com.huawei.paas2.crypt.utils.FortifyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 带外改密安装工具类，用于读取替换数据密钥配置文件和业务密钥
 * <br>
 *
 */
public class KeyReplaceUtil
{
    /**
     * 用于记录密钥替换过程中出现的错误，比如读取XML文件失败等
     */
    private static final Logger LOG = Logger.getLogger(KeyReplaceUtil.class);
    /**
     * Number of parts a line must split into to count as a key/value pair; split returns arrays of
     * exactly this size when the separator is found.
     */
    private static final int TWO = 2;

    /**
     * 从配置文件中读取键值对的值
     * <br>
     */
    public static String readPropertyFile(String filename, char separator, String attr)
    {
        // The secure-file check happens inside readFile, which returns null on failure, on a read
        // error or when no line has the key.
        File source = new File(filename);
        return readFile(source, separator, attr);
    }

    /**
     * 从XML配置文件中读取属性值或节点内容
     * <br>
     * @param tag 标签节点名称
     * @param attr 标签条件属性
     * @param attrValue 标签条件属性值
     * @param repAttr 被携带属性
     */
    public static String readXMLFile(String filename, String tag, String attr, String attrValue, String repAttr)
    {
        // Only the first element matching tag and attr=attrValue is read; the result is its
        // repAttr attribute value or, if that attribute is missing, its text content.
        File source = new File(filename);
        if (!FileUtils.isSecureFile(filename))
        {
            LOG.error("file is not a regular file or is not int a security dir");
            return null;
        }
        Document doc = null;
        try
        {
            DocumentBuilderFactory factory = FortifyUtils.getSecurityXmlDocumentFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(source);
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            // A parse failure leaves doc null, so the check below turns it into a null result.
            LOG.error("Read xml file error");
        }
        if (doc == null)
        {
            LOG.error("doc is null");
            return null;
        }
        return readFile(doc, tag, attr, attrValue, repAttr);
    }

    /**
     * 替换配置文件中键值对的值
     * <br>
     */
    public static boolean replacePropertyFile(String filename, char separator, String attr, String value)
    {
        File source = new File(filename);
        // Both checks must pass: FileUtils rejects an insecure path and isFile rejects directories
        // and missing files, and either case returns false without reading.
        if (!FileUtils.isSecureFile(filename) || !source.isFile())
        {
            return false;
        }
        StringBuilder content = new StringBuilder();
        boolean replaced = replaceFile(source, separator, attr, value, content);
        if (replaced)
        {
            // The whole file, rebuilt line by line into content, replaces the old file; it is
            // written only when some line's value changed.
            return writeFile(source, content);
        }
        // Reached whenever replaceFile reports false, for example when no line has the key or its
        // value already equals the new one; the file is not touched.
        return true;
    }

    private static boolean writeFile(File source, StringBuilder content)
    {
        FileOutputStream fos = null;
        OutputStreamWriter outSW = null;
        boolean result = false;
        try
        {
            fos = KeyManager.handleFileOutputStream(source);
            // Writes with the same Constants.DEF_ENCODE encoding that replaceFile reads with.
            outSW = new OutputStreamWriter(fos, Constants.DEF_ENCODE);
            int len = content.length();
            char[] out = new char[len];
            content.getChars(0, len, out, 0);
            outSW.write(out, 0, len);
            result = true;
        }
        catch (IOException e)
        {
            result = false;
        }
        finally
        {
            if (outSW != null)
            {
                try
                {
                    // The writer is closed before the stream so buffered characters are flushed
                    // first; a failure on either close turns a successful write into false.
                    outSW.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
        }
        return result;
    }

    private static boolean changeLine(StringBuilder line, char separator, String attr, String value, StringBuilder content)
    {
        String item = line.toString();
        // Clearing the shared buffer here readies it for the next line, so callers must not reuse
        // line after this call.
        line.setLength(0);
        String[] items = split(item, separator);
        // The key is compared trimmed, and the line is rewritten only when the trimmed old value
        // differs; e.g. "pwd = old" with '=' and value "new" gives items "pwd " and " old", and
        // the line becomes "pwd =new".
        if (items.length == TWO && items[0].trim().equals(attr)
                && !items[1].trim().equals(value))
        {
            content.append(items[0]);
            content.append(separator);
            content.append(value);
            // Every line, changed or not, gets "\n" appended, so a final line that had no newline
            // gains one; any '\r' is kept on unchanged lines but dropped from a rewritten line,
            // since only items[0] and value are written.
            content.append("\n");
            return true;
        }
        else
        {
            content.append(item);
            content.append("\n");
        }
        return false;
    }

    private static boolean replaceFile(File source, char separator, String attr, String value, StringBuilder content)
    {
        boolean replaced = false;
        FileInputStream fis = null;
        InputStreamReader inSR = null;
        StringBuilder line = new StringBuilder();
        try
        {
            fis = new FileInputStream(source);
            inSR = new InputStreamReader(fis, Constants.DEF_ENCODE);
            int c;
            while ((c = inSR.read()) != -1)
            {
                char cc = (char) c;
                if (cc == '\n')
                {
                    // changeLine is called first so it runs for every line; written the other way
                    // round, the || would skip it after the first replacement and those lines
                    // would be missing from content.
                    replaced = changeLine(line, separator, attr, value, content) || replaced;
                }
                else
                {
                    line.append(cc);
                }
            }
            // Handles a final line that has no trailing newline; all matching lines are replaced,
            // not just the first.
            if (line.length() != 0)
            {
                replaced = changeLine(line, separator, attr, value, content) || replaced;
            }
        }
        catch (IOException e)
        {
            // A read error yields false, which replacePropertyFile treats like "nothing changed"
            // and so skips the write.
            replaced = false;
        }
        finally
        {
            if (inSR != null)
            {
                try
                {
                    inSR.close();
                }
                catch (IOException e)
                {
                    replaced = false;
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    replaced = false;
                }
            }
        }
        return replaced;
    }

    private static String readFile(File source, char separator, String attr)
    {
        FileInputStream fis = null;
        InputStreamReader inSR = null;
        StringBuilder line = new StringBuilder();
        String value = null;
        try
        {
            if (!FileUtils.isSecureFile(source))
            {
                return null;
            }
            fis = new FileInputStream(source);
            inSR = new InputStreamReader(fis, Constants.DEF_ENCODE);
            int c;
            String item = null;
            while ((c = inSR.read()) != -1)
            {
                char cc = (char) c;
                if (cc == '\n')
                {
                    // Unlike changeLine, the whole line is trimmed here, which also strips a '\r'
                    // from CRLF files before splitting.
                    item = line.toString().trim();
                    line.setLength(0);
                    String[] items = split(item, separator);
                    if (items.length == TWO && items[0].trim().equals(attr))
                    {
                        value = items[1].trim();
                        // Stops at the first line whose key matches; later duplicates of the key
                        // are ignored.
                        break;
                    }
                }
                else
                {
                    line.append(cc);
                }
            }
            // The trailing text without a newline is only checked if no earlier line matched.
            if ((value == null) && (line.length() != 0))
            {
                item = line.toString().trim();
                String[] items = split(item, separator);
                if (items.length == TWO && items[0].trim().equals(attr))
                {
                    value = items[1].trim();
                }
            }
            return value;
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            CommonUtil.close(inSR);
            CommonUtil.close(fis);
        }
    }

    private static String[] split(String item, char separator)
    {
        // Splits at the first separator only: "a=b=c" gives "a" and "b=c", while a line with no
        // separator comes back as a single element, which callers treat as not a pair.
        char[] items = item.toCharArray();
        String[] result = new String[TWO];
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] == separator)
            {
                result[0] = item.substring(0, i);
                result[1] = item.substring(i + 1);
                return result;
            }
        }
        return new String[] { item };
    }

    /**
     * 替换XML配置文件中键值对的值
     * <br>
     * @param tag 标签节点名称
     * @param attr 标签条件属性
     * @param attrValue 标签条件属性值
     * @param repAttr 被替换属性
     * @param repAttrValue 被替换的属性值
     */
    public static boolean replaceXMLFile(String filename, String tag, String attr, String attrValue, String repAttr,
            String repAttrValue)
    {
        if (!FileUtils.isSecureFile(filename))
        {
            return false;
        }
        File source = new File(filename);
        Document doc = null;
        try
        {
            DocumentBuilderFactory factory = FortifyUtils.getSecurityXmlDocumentFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(source);
        }
        catch (ParserConfigurationException e)
        {
            return false;
        }
        catch (SAXException e)
        {
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
        if (doc == null)
        {
            LOG.error("doc is null");
            return false;
        }
        // Changes are made to the in-memory document first; writeFile serializes it over the
        // original only if something changed, and true is returned when nothing needed changing.
        boolean replaced = replaceFile(doc, tag, attr, attrValue, repAttr, repAttrValue);
        if (replaced)
        {
            return writeFile(source, doc);
        }
        return true;
    }

    private static boolean replaceFile(Document doc, String tag, String attr, String attrValue, String repAttr,
            String repAttrValue)
    {
        boolean replaced = false;
        try
        {
            // Every element with the tag is checked, so all elements whose attr equals attrValue
            // are updated, not just the first.
            NodeList nodeList = doc.getElementsByTagName(tag);
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);
                
                NamedNodeMap attributes = node.getAttributes();
                // Guards against nodes whose getAttributes returns null.
                if(null == attributes)
                {
                    continue;
                }
                Node attrNode = attributes.getNamedItem(attr);
                if (attrNode != null)
                {
                    // attrValue and repAttrValue are called on directly, so both must be non-null.
                    if (attrValue.equals(attrNode.getNodeValue()))
                    {
                        Node repAttrNode = attributes.getNamedItem(repAttr);
                        if (repAttrNode != null)
                        {
                            String repAttrValueOld = repAttrNode.getNodeValue();
                            if (!repAttrValue.equals(repAttrValueOld))
                            {
                                repAttrNode.setNodeValue(repAttrValue);
                                replaced = true;
                            }
                        }
                        else
                        {
                            // With no repAttr attribute, the element's text is replaced instead;
                            // setTextContent replaces all of its child nodes with one text node.
                            String repAttrValueOld = node.getTextContent();
                            if (!repAttrValue.equals(repAttrValueOld))
                            {
                                node.setTextContent(repAttrValue);
                                replaced = true;
                            }
                        }
                    }
                }
            }
        }
        catch (DOMException e)
        {
            // A DOM error yields false, so the caller writes nothing even if some nodes were
            // already changed in memory.
            replaced = false;
        }
        return replaced;
    }

    private static String readFile(Document doc, String tag, String attr, String attrValue, String repAttr)
    {
        try
        {
            NodeList nodeList = doc.getElementsByTagName(tag);
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);
                NamedNodeMap attributes = node.getAttributes();
                if(null == attributes)
                {
                    continue;
                }
                Node attrNode = attributes.getNamedItem(attr);
                if (attrNode != null)
                {
                    if (attrValue.equals(attrNode.getNodeValue()))
                    {
                        Node repAttrNode = attributes.getNamedItem(repAttr);
                        if (repAttrNode != null)
                        {
                            return repAttrNode.getNodeValue();
                        }
                        
                        // getTextContent joins the text of all descendant nodes, so nested
                        // elements are flattened into one string.
                        return node.getTextContent();
                    }
                }
            }
            return null;
        }
        catch (DOMException e)
        {
            LOG.error("read xml File error.");
            return null;
        }
    }

    private static boolean writeFile(File source, Document doc)
    {
        boolean result = false;
        FileOutputStream out = null;
        try
        {
            out = KeyManager.handleFileOutputStream(source);
            TransformerFactory tf = TransformerFactory.newInstance();
            // Secure processing is turned on for the serializer, and INDENT adds line breaks and
            // indentation to the rewritten file.
            tf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            Transformer tr = tf.newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.transform(new DOMSource(doc), new StreamResult(out));
            result = true;
        }
        catch (TransformerFactoryConfigurationError e)
        {
            result = false;
        }
        catch (TransformerException e)
        {
            result = false;
        }
        catch (IOException e)
        {
            result = false;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    // Any serialization or close failure makes the result false, although the
                    // output stream was already opened over the target file.
                    out.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * copy文件
     * <br>
     * @param src 源文件路径
     * @param dest 目标文件路径
     */
    public static boolean copy(String src, String dest)
    {
        // The source must pass the secure-file check and the destination must lie in a secure
        // directory; otherwise nothing is opened and false is returned.
        if (FileUtils.isSecureFile(src) && FileUtils.isInSecureDir(dest))
        {
            int bufferSize = 1024;
            boolean result = false;
            FileInputStream in = null;
            FileOutputStream out = null;
            try
            {
                in = new FileInputStream(src);
                out = KeyManager.handleFileOutputStream(dest);
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                // Copies in 1024-byte chunks, writing only the len bytes filled by each read, so
                // the last partial chunk is not padded.
                while ((len = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, len);
                }
                result = true;
            }
            catch (IOException e)
            {
                result = false;
            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        // The output is closed before the input; a failure on either close makes
                        // the copy report false.
                        out.close();
                    }
                    catch (IOException e)
                    {
                        result = false;
                    }
                }
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        result = false;
                    }
                }
            }
            return result;
        }
        return false;
    }
}
