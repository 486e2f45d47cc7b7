/*
 * Renders .ftl templates with FreeMarker for the generator: compileTemplate loads the template at
 * the path the executor resolves, fills it from the bundle and returns the text. Every instance
 * shares one static Configuration, which is set up once when the class loads.
 */
package briletix.framework.openapi.codegen;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.TimeZone;

import org.openapitools.codegen.api.TemplatingEngineAdapter;
import org.openapitools.codegen.api.TemplatingExecutor;

public class FreeMarkerEngineAdapter implements TemplatingEngineAdapter {
  private static final Configuration configuration;


  static {
    configuration = new Configuration(Configuration.VERSION_2_3_30);
    // Templates load from the class-path root, so the resolved template path is looked up as a
    // resource name.
    configuration.setClassForTemplateLoading(FreeMarkerEngineAdapter.class, "/");
    configuration.setDefaultEncoding("UTF-8");
    // Template errors are rethrown instead of being printed into the output, and compileTemplate
    // turns them into IOException.
    configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    configuration.setLogTemplateExceptions(false);
    configuration.setTimeZone(TimeZone.getDefault());
    DefaultObjectWrapper objectWrapper = new DefaultObjectWrapper(Configuration.VERSION_2_3_30);
    // Exposing public fields lets templates read the public fields of codegen objects directly.
    objectWrapper.setExposeFields(true);
    configuration.setObjectWrapper(objectWrapper);
  }

  @Override
  public String getIdentifier() {
    return "freemarker";
  }

  @Override
  public String[] getFileExtensions() {
    return new String[]{"ftl"};
  }

  @Override
  public String compileTemplate(TemplatingExecutor executor, Map<String, Object> bundle, String templateFile) throws IOException {
    final Template template = configuration.getTemplate(executor.getFullTemplatePath(templateFile).toString());
    final StringWriter writer = new StringWriter();
    try {
      template.process(bundle, writer);
    } catch (TemplateException e) {
      throw new IOException(e);
    }
    return writer.toString();
  }
}
