/*
 * Extracts, on a background thread, files whose cvp_simple_ctie_history records were saved
 * beforehand. For each path it reads the file, starts a complex extraction task through
 * ComplexExtractService.startTask, and polls until the cvp_ctie_history record leaves the running
 * state. It then copies the outcome back onto the simple record. Files are handled one after
 * another, and each record is saved once its file has finished or failed.
 */
package kd.ai.cvp.core.ie;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import kd.ai.cvp.common.Enum.CosmicFileTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Background run of simple complex document extraction over files whose tasks are already saved.
 */
public class SimpleComplexExtractRunner implements Runnable {
    private static final Log logger = LogFactory.getLog(SimpleComplexExtractRunner.class);
    private static final String APPID = "ai-cvp-mservice";
    private static final int MAX_POLLS = 600;
    private static final long POLL_MILLIS = 1000L;
    /**
     * Maps a key to a file path; the same key looks up the record id in ids.
     */
    private final Map<String, String> sucMaps;
    private final Map<String, Long> ids;
    /**
     * Decides whether paths are read from the temp cache or from attachments, and how the document
     * name is taken from the path.
     */
    private final CosmicFileTypeEnum fileType;

    public SimpleComplexExtractRunner(Map<String, String> sucMaps, Map<String, Long> ids, CosmicFileTypeEnum fileType) {
        this.sucMaps = sucMaps;
        this.ids = ids;
        this.fileType = fileType;
    }

    /**
     * Extracts each path as a complex document task (markdown tables, v1) and stores the markdown,
     * document name, final status and progress on its cvp_simple_ctie_history record.
     */
    @Override
    public void run() {
        for (Map.Entry<String, String> entry : sucMaps.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(ids.get(entry.getKey()), "cvp_simple_ctie_history");
            // A record that can no longer be loaded is skipped.
            if (record == null) {
                continue;
            }
            try {
                extract(record, entry.getValue());
            } catch (Exception e) {
                logger.error("文档抽取失败：{}", entry.getValue(), e);
                record.set("extractstatus", "error");
                // Any failure, including the polling timeout, ends as error with the exception
                // message, or with a default text when the message is empty.
                record.set("progress", StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("文档抽取失败。", "SimpleComplexExtractRunner_1", APPID, new Object[0]) : e.getMessage());
            }
            // The record is saved whether extraction succeeded or failed.
            SaveServiceHelper.update(record);
        }
    }

    private void extract(DynamicObject record, String path) throws Exception {
        boolean temp = fileType == CosmicFileTypeEnum.TYPE_TEMP;
        byte[] bytes;
        try (InputStream in = CvpFileServiceUtils.getFileIn(temp ? StorageTypeEnum.TMP : StorageTypeEnum.ATT, path)) {
            bytes = in.readAllBytes();
        }
        // Temp paths carry the name as a url parameter: the text after "name=" up to the next '&'
        // is url-decoded, so "...?id=7&name=report%20v2.pdf" gives "report v2.pdf". Attachment
        // paths use the part after the last '/', so "/a/b/c.docx" gives "c.docx".
        String docName = temp ? URLDecoder.decode((path + "&").substring(path.indexOf("name=") + 5).split("&")[0], StandardCharsets.UTF_8)
                : path.substring(path.lastIndexOf('/') + 1);
        record.set("docname", docName);
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, true, false, false, TableOutputTypeEnum.MD.getType());
        // Passes source flag "S" and no callback info; startTask saves the cvp_ctie_history record
        // itself.
        String taskId = new ComplexExtractService().startTask(path, docName, bytes, reqVO, null, "S");
        // Blocks this thread until the extraction leaves the running state or the polls run out.
        DynamicObject task = waitForResult(taskId);
        String status = task.getString("extractstatus");
        record.set("extractstatus", status);
        record.set("progress", task.getString("progressinfo"));
        // Markdown content is built only for successful tasks; other states keep only status and
        // progress.
        if ("success".equals(status)) {
            List<DocTotalRecLayoutDataVO> layout = JSON.parseArray(task.getString("layoutdata_tag"), DocTotalRecLayoutDataVO.class);
            // The extension keeps its case, so "a.Docx" gives "Docx".
            String docType = docName.substring(docName.lastIndexOf('.') + 1);
            // Missing layout data gives empty content.
            record.set("doccontent_tag", layout == null ? "" : CommonUtil.getMarkDownContentAndUpdateVO(layout, docType, false, TableOutputTypeEnum.MD.getType()));
        }
    }

    private DynamicObject waitForResult(String taskId) throws InterruptedException {
        QFilter filter = new QFilter("taskid", "=", taskId);
        // Polls at most 600 times, one second apart, which is about ten minutes, before giving up
        // with a timeout error.
        for (int i = 0; i < MAX_POLLS; i++) {
            // Runs CtiePullResultServiceNew's query with the current request context before each
            // read, then rereads the task record.
            CtiePullResultServiceNew.executeQuery(RequestContext.get());
            DynamicObject task = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "taskid,extractstatus,progressinfo,layoutdata_tag", new QFilter[]{filter});
            // Any state other than running, whether success or error, ends the wait.
            if (!"running".equals(task.getString("extractstatus"))) {
                return task;
            }
            Thread.sleep(POLL_MILLIS);
        }
        throw new KDBizException(ResManager.loadKDString("文档抽取超时。", "SimpleComplexExtractRunner_2", APPID, new Object[0]));
    }
}
