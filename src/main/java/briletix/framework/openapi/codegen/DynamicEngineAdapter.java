/*
 * Lets one generator run render templates for several engines by handing each template to the
 * first of the Mustache, Handlebars and FreeMarker adapters that accepts its file name. The
 * adapters are tried in that fixed order, so the first one to claim an extension gets it.
 */
package briletix.framework.openapi.codegen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openapitools.codegen.api.TemplatingEngineAdapter;
import org.openapitools.codegen.api.TemplatingExecutor;
import org.openapitools.codegen.templating.HandlebarsEngineAdapter;
import org.openapitools.codegen.templating.MustacheEngineAdapter;

public class DynamicEngineAdapter implements TemplatingEngineAdapter {

  private final List<TemplatingEngineAdapter> adapterList = new ArrayList<>();

  public DynamicEngineAdapter() {
    adapterList.add(new MustacheEngineAdapter());
    adapterList.add(new HandlebarsEngineAdapter());
    adapterList.add(new FreeMarkerEngineAdapter());
  }

  @Override
  public String getIdentifier() {
    return "dynamic";
  }

  @Override
  public String[] getFileExtensions() {
    // Reports the union of all delegates' extensions, so the generator accepts templates for any
    // of them.
    return adapterList.stream().flatMap(adapter -> Arrays.stream(adapter.getFileExtensions())).toArray(String[]::new);
  }

  @Override
  public String compileTemplate(TemplatingExecutor executor, Map<String, Object> bundle, String templateFile) throws IOException {
    for (TemplatingEngineAdapter adapter : adapterList) {
      if (adapter.handlesFile(templateFile)) {
        return adapter.compileTemplate(executor, bundle, templateFile);
      }
    }
    // Reached only when no delegate claims the file; the message names the template.
    throw new IOException("No adapter found for file: " + templateFile);
  }
}
