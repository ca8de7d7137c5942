/* Runner commands of the attachment check: the host's OpenAPI and the recognition template fields. */
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.engine.attachment.AIAttachmentServiceImpl;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.LCAttachmentServiceImpl;

/**
 * {@code openapi <path> <file.json>}: posts the file's JSON over HTTP to /kapi/&lt;path&gt; of the host's
 * OpenAPI ({@link OpenApis}) and gives the reply's HTTP status and JSON. {@code template-fields <method> <templateId> [entity]}: the fields
 * that the rule designer offers for a template (PRESET, CUSTOM), a recognizer (RECOGNIZER) or an LC
 * template (LC).
 */
public final class AttachmentCommands {

    private AttachmentCommands() {
    }

    public static Object openapi(String[] args) {
        String path = args[0].startsWith("/") ? args[0] : "/" + args[0];
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(OutsideServers.baseUrl() + "/kapi" + path)).header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofFile(Paths.get(args[1]))).build(), HttpResponse.BodyHandlers.ofString());
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("httpStatus", response.statusCode());
            reply.put("reply", JSON.parse(response.body()));
            return reply;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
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
