/*
 * Describes one attachment of a bill and can load its bytes. The constructor derives the extension
 * from the file name. toBase64 reads the file at fileId from the local file system and turns a
 * read failure into a KDBizException that names the file.
 */
package kd.data.idi.engine.attachment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import kd.bos.exception.KDBizException;

/**
 * 单据的一个附件。fileId 是附件在文件服务中的路径，fileType 是文件名的扩展名（不含点，大小写照旧）。
 */
public class Attachment {
    private Object attrId;
    private String fileName;
    private String fileType;
    private long size;
    private String fileId;

    public Attachment(Object attrId, String fileName, long size, String fileId) {
        this.attrId = attrId;
        this.fileName = fileName;
        // The name is split at its last dot. For example, 'scan.v2.PDF' gives 'PDF', and
        // 'archive.' gives an empty type. A name without a dot, or a null name, also gives an
        // empty type.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        this.fileType = dot < 0 ? "" : fileName.substring(dot + 1);
        this.size = size;
        this.fileId = fileId;
    }

    public Object getAttrId() {
        return attrId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public long getSize() {
        return size;
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * 读取附件内容，按 Base64 编码返回
     */
    public String toBase64() {
        try {
            // The whole file and its Base64 text, which is about a third larger, are held in
            // memory at once.
            return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(fileId)));
        } catch (IOException e) {
            // Only IOException is turned into a KDBizException; the message keeps the cause's text
            // but not the path.
            throw new KDBizException(String.format("attachment %s can not be read: %s", fileName, e.getMessage()));
        }
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "attrId=" + attrId +
                ", fileName='" + fileName + '\'' +
                ", size=" + size +
                ", fileId='" + fileId + '\'' +
                '}';
    }
}
