/* Runner commands of the attachment check: the host's OpenAPI and the recognition template fields. */
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.engine.attachment.AIAttachmentServiceImpl;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.LCAttachmentServiceImpl;

/**
 * {@code openapi <path> <file.json>}: posts the file's JSON to the OpenAPI method at the path, as a
 * POST to /kapi/&lt;path&gt; does. {@code template-fields <method> <templateId> [entity]}: the fields
 * that the rule designer offers for a template (PRESET, CUSTOM), a recognizer (RECOGNIZER) or an LC
 * template (LC).
 */
public final class AttachmentCommands {

    private AttachmentCommands() {
    }

    public static Object openapi(String[] args) {
        try {
            return OpenApis.call(args[0], new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object templateFields(String[] args) {
        AIParam param = new AIParam();
        param.setCheckMethod(CheckMethodEnum.valueOf(args[0].toUpperCase()));
        Long templateId = Long.valueOf(args[1]);
        param.setValidTemplateId(templateId);
        param.setCustomTemplateId(templateId);
        param.setRecognizerId(templateId);
        param.setLcTemplateId(templateId);
        param.setEntityNumber(args.length > 2 ? args[2] : null);
        return (param.getCheckMethod() == CheckMethodEnum.LC ? new LCAttachmentServiceImpl() : new AIAttachmentServiceImpl())
                .queryTemplateField(param);
    }
}
