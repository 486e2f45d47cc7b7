/*
 * Extends the OpenAPI Java client generator so that, besides the usual API and model classes, it
 * emits one block class per API tag, a shared ApiClientBlocks class and a per-spec data source
 * JSON. processOpts reads the block package, the spec id and the x-briletix category extensions
 * from the spec, registers the supporting files and publishes helper functions to templates. The
 * helpers read specId and openAPI whenever a template calls them, so processOpts must run before
 * any rendering. Per-tag processing then adds class and category names and flags operations as
 * blocks, data sources or both. All templates go through DynamicEngineAdapter, so .mustache and
 * .ftl templates can be mixed, and each generated .json file is reparsed and pretty-printed
 * afterwards.
 */
package briletix.framework.openapi.codegen;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateMethodModelEx;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openapitools.codegen.CliOption;
import org.openapitools.codegen.CodegenMediaType;
import org.openapitools.codegen.CodegenOperation;
import org.openapitools.codegen.CodegenProperty;
import org.openapitools.codegen.CodegenResponse;
import org.openapitools.codegen.IJsonSchemaValidationProperties;
import org.openapitools.codegen.SupportingFile;
import org.openapitools.codegen.api.TemplatingEngineAdapter;
import org.openapitools.codegen.languages.JavaClientCodegen;
import org.openapitools.codegen.model.ApiInfoMap;
import org.openapitools.codegen.model.ModelMap;
import org.openapitools.codegen.model.OperationMap;
import org.openapitools.codegen.model.OperationsMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CronapiJavaCodegen extends JavaClientCodegen {
  /**
   * Keys under which values are placed in additionalProperties or per-template data; BLOCK_PACKAGE
   * is also the name of the CLI option.
   */
  public static final String BLOCK_PACKAGE = "blockPackage";
  public static final String BLOCK_PACKAGE_DESC = "package for generated blocks";
  public static final String CATEGORY_NAME = "categoryName";
  public static final String NEW_API_CLIENT_NAME = "newApiClientName";
  private static final Logger LOGGER = LoggerFactory.getLogger(CronapiJavaCodegen.class);

  /**
   * Base name of the input spec file, set in processOpts; it seeds the generated ids and names the
   * data source file.
   */
  private String specId;
  private String blockPackage;
  /**
   * Category label for generated blocks: the x-briletix-operation-category extension, or the spec
   * title when that is blank.
   */
  private String operationCategory;
  /**
   * When true, each API's category gets the matching tag name appended and the new-client label
   * gets the category as a prefix.
   */
  private boolean operationCategoryTags;

  /**
   * Used for every template in place of the configured engine; see getTemplatingEngine.
   */
  private TemplatingEngineAdapter templatingEngineAdapter = new DynamicEngineAdapter();

  public CronapiJavaCodegen() {
    invokerPackage = "briletix.openapi.client";
    apiPackage = "briletix.openapi.client.api";
    blockPackage = "briletix.openapi.client.block";
    modelPackage = "briletix.openapi.client.model";

    // Nullable wrappers are disabled
    openApiNullable = false;

    // Lets callers override blockPackage; processOpts reads the value back from
    // additionalProperties.
    cliOptions.add(CliOption.newString(BLOCK_PACKAGE, BLOCK_PACKAGE_DESC));

    // Setup templates; drop the test and doc templates
    apiTemplateFiles.put("Block.mustache", ".java");
    apiTestTemplateFiles.clear();
    apiDocTemplateFiles.clear();
    modelTestTemplateFiles.clear();
    modelDocTemplateFiles.clear();
  }

  /**
   * Derives a stable 33-character id from a string, ignoring case: the MD5 of the lowercased value
   * is read as an unsigned 128-bit number, its low 64 bits become the UUID's high half and its
   * high 64 bits the low half, and the dashless hex form gets a 'q' prefix. The same input always
   * gives the same id, and "Sales" and "sales" give the same id.
   */
  private static String createUUID(String value) {
    byte[] hashBytes = DigestUtils.md5(value.toLowerCase());
    BigInteger hashBigInt = new BigInteger(1, hashBytes);

    long mostSigBits = hashBigInt.longValue();
    long leastSigBits = (hashBigInt.shiftRight(64)).longValue();

    return 'q' + new UUID(mostSigBits, leastSigBits).toString().replace("-", "");
  }

  /**
   * Finds a GET operation whose application/json response wraps a list of the given component ref
   * (see resolveBriletixRef) and returns createUUID(specId + operationId) for the first hit, in
   * the order the paths map yields them. If nothing matches, the literal "notfound" is returned,
   * so templates get a string either way. Null responses, missing content, missing JSON media
   * types and shapes that don't fit drop a candidate.
   */
  private static String lookupUUID(String ref, String specId, OpenAPI openAPI) {
    return openAPI.getPaths().values()
      .stream()
      .map(PathItem::getGet)
      .filter(Objects::nonNull)
      .map(operation -> Pair.of(operation.getOperationId(), operation))
      .flatMap(operation -> operation.getRight().getResponses().values()
        .stream()
        .map(response -> Pair.of(operation.getLeft(), response)))
      .filter(candidate -> candidate.getRight() != null)
      .map(response -> Pair.of(response.getLeft(), response.getRight().getContent()))
      .filter(responseContent -> responseContent.getRight() != null)
      .map(responseContent -> Pair.of(responseContent.getLeft(), responseContent.getRight().get("application/json")))
      .filter(responseJson -> responseJson.getRight() != null)
      .map(responseJson -> Pair.of(responseJson.getLeft(), resolveSchema(openAPI, responseJson.getRight().getSchema())))
      .map(responseSchema -> Pair.of(responseSchema.getLeft(), resolveBriletixRef(openAPI, responseSchema.getRight())))
      .filter(responseRef -> responseRef.getRight() != null)
      .filter(responseRef -> responseRef.getRight().equals(ref))
      .findFirst()
      .map(responseRef -> createUUID(specId + responseRef.getLeft()))
      .orElse("notfound");
  }

  /**
   * Template helper: for a response object passed from a FreeMarker template, returns the
   * component name of the list item type in its JSON body, or null at the first missing step. The
   * bean wrapper hands the argument over as a StringModel wrapping a CodegenResponse; any other
   * template value yields null. The last resolveSchema check makes the result null when the ref
   * names a component that doesn't exist.
   */
  private static String lookupBriletixModel(Object value, String specId, OpenAPI openAPI) {

    if (!(value instanceof StringModel)) {
      return null;
    }

    Object wrappedObject = ((StringModel) value).getWrappedObject();
    if (!(wrappedObject instanceof CodegenResponse)) {
      return null;
    }

    CodegenResponse codegenResponse = (CodegenResponse) wrappedObject;
    LinkedHashMap<String, CodegenMediaType> content = codegenResponse.getContent();
    if (content == null) {
      return null;
    }

    CodegenMediaType applicationJson = content.get("application/json");
    if (applicationJson == null) {
      return null;
    }

    CodegenProperty schema = applicationJson.getSchema();
    if (schema == null) {
      return null;
    }

    Schema resolvedSchema = resolveSchema(openAPI, schema);
    if (resolvedSchema == null) {
      return null;
    }

    String briletixRef = resolveBriletixRef(openAPI, resolvedSchema);
    if (briletixRef == null) {
      return null;
    }

    Schema briletixSchema = resolveSchema(openAPI, briletixRef);
    if (briletixSchema == null) {
      return null;
    }

    // the component name of the ref just followed
    return briletixRef.substring(21);
  }

  /**
   * Recognises the envelope shape object { d: { results: array of $ref } } and returns the item
   * $ref, e.g. "#/components/schemas/Order". The properties d and results may themselves be refs
   * and are resolved first; an inline item schema has no $ref, so null comes back for it as well.
   */
  private static String resolveBriletixRef(OpenAPI openAPI, Schema schema) {
    if (schema == null || schema.getType() == null || !schema.getType().equals("object") || schema.getProperties() == null) {
      return null;
    }

    Schema dProperty = resolveSchema(openAPI, schema.getProperties().get("d"));
    if (dProperty == null || dProperty.getProperties() == null) {
      return null;
    }

    Schema dResults = resolveSchema(openAPI, dProperty.getProperties().get("results"));
    if (dResults == null) {
      return null;
    }

    Schema dResultsItems = dResults.getItems();
    if (dResultsItems == null) {
      return null;
    }

    return dResultsItems.get$ref();
  }

  /**
   * Pulls a component ref from a swagger Schema or a codegen property (either may hold none), and
   * accepts a bare string only when it already carries the components prefix; anything else gives
   * null.
   */
  private static String getRef(Object object) {
    if (object instanceof Schema) {
      return ((Schema) object).get$ref();
    }
    if (object instanceof IJsonSchemaValidationProperties) {
      return ((IJsonSchemaValidationProperties) object).getRef();
    }
    if (object instanceof String && ((String) object).startsWith("#/components/schemas/")) {
      return (String) object;
    }
    return null;
  }

  /**
   * Turns a candidate that carries a ref into the named component schema, returns a plain Schema
   * unchanged, and gives null for null, for non-Schema values without a ref and for refs naming no
   * component. Example: "#/components/schemas/Order" looks up the components entry "Order".
   */
  private static Schema resolveSchema(OpenAPI openAPI, Object candidate) {
    if (candidate == null) {
      return null;
    }

    String ref = getRef(candidate);
    if (ref != null) {
      // strip the "#/components/schemas/" prefix
      return openAPI.getComponents().getSchemas().get(ref.substring(21));
    }
    if (candidate instanceof Schema) {
      return (Schema) candidate;
    }
    return null;
  }

  /**
   * Publishes the three helpers as FreeMarker method models in additionalProperties so .ftl
   * templates can call them, e.g. createUUID("x"). The lambdas read specId and openAPI at call
   * time, so both must be set by then; processOpts calls this as its last step. Arguments are
   * turned into strings with toString, except for lookupBriletixModel, which needs the wrapped
   * model itself.
   */
  public void processTemplateModels() {
    TemplateMethodModelEx createUUID = args -> CronapiJavaCodegen.createUUID(args.get(0).toString());
    TemplateMethodModelEx lookupUUID = args -> CronapiJavaCodegen.lookupUUID(args.get(0).toString(), specId, openAPI);
    TemplateMethodModelEx lookupBriletixModel = args -> CronapiJavaCodegen.lookupBriletixModel(args.get(0), specId, openAPI);

    // globals
    additionalProperties.put("createUUID", createUUID);
    additionalProperties.put("lookupUUID", lookupUUID);
    additionalProperties.put("lookupBriletixModel", lookupBriletixModel);
  }

  @Override
  public void processOpts() {
    // Set before super.processOpts() so the base option handling sees it and postProcessFile is
    // invoked on each written file.
    additionalProperties.put("enablePostProcessFile", true);
    super.processOpts();

    // A CLI value wins over the constructor default; writing it back afterwards ensures templates
    // can always find blockPackage.
    if (additionalProperties.containsKey(BLOCK_PACKAGE)) {
      blockPackage = additionalProperties.get(BLOCK_PACKAGE).toString();
    }
    additionalProperties.put(BLOCK_PACKAGE, blockPackage);
    // For example, an input spec "specs/sales.yaml" gives specId "sales" and the supporting file
    // sales.datasource.json.
    specId = FilenameUtils.getBaseName(inputSpec);
    additionalProperties.put("specId", specId);
    additionalProperties.put("removeTypeArguments", new RemoveTypeArgumentsLambda());

    // For example "briletix.openapi.client.block" becomes "briletix/openapi/client/block" under the
    // source folder.
    final String blocksFolder = sourceFolder + File.separator + blockPackage.replace('.', File.separatorChar);
    // Data source descriptors go under the project folder, not the Java source folder.
    final String dataSourceFolder = projectFolder + File.separator + "resources/META-INF/datasources";

    supportingFiles.add(new SupportingFile("ApiClientBlocks.mustache", blocksFolder, "ApiClientBlocks.java"));
    supportingFiles.add(new SupportingFile("datasource.json.ftl", dataSourceFolder, specId + ".datasource.json"));

    // An empty map is installed so the lookups below and the per-operation copy in
    // postProcessOperationsWithModels work without null checks.
    if (openAPI.getExtensions() == null) {
      openAPI.setExtensions(new LinkedHashMap<>());
    }
    Object operationCategoryObject = openAPI.getExtensions().get("x-briletix-operation-category");
    operationCategory = operationCategoryObject == null ? null : operationCategoryObject.toString();

    // BooleanUtils accepts values such as "true", "yes" or "on"; a missing extension means false.
    Object operationCategoryTagsObject = openAPI.getExtensions().get("x-briletix-operation-category-tags");
    operationCategoryTags = 
        operationCategoryTagsObject != null && 
        BooleanUtils.toBoolean(operationCategoryTagsObject.toString());

    // A blank or missing category falls back to the spec title, e.g. "Pet Store".
    if (StringUtils.isBlank(operationCategory)) {
      operationCategory = openAPI.getInfo().getTitle();
    }

    additionalProperties.put("operationCategory", operationCategory);
    additionalProperties.put("operationCategoryTags", operationCategoryTags);

    processTemplateModels();
  }

  /**
   * Decorates each API's template data after the base processing: with apiNameSuffix "Api",
   * classname "PetApi" yields blocksClassName "PetBlocks" and tagName "Pet". With
   * operationCategoryTags on, the category becomes "<category> - <tag name>", using the first spec
   * tag whose sanitized form equals tagName, or else tagName itself. Each operation then gets
   * block and data source flags from x-briletix-operation-type.
   */
  @Override
  public OperationsMap postProcessOperationsWithModels(OperationsMap objs, List<ModelMap> allModels) {
    super.postProcessOperationsWithModels(objs, allModels);
    OperationMap operations = objs.getOperations();
    if (operations != null) {
      // apiNameSuffix is used as a regex anchored at the end, so only a trailing suffix is
      // replaced.
      objs.put("blocksClassName", operations.getClassname().replaceAll(apiNameSuffix + "$", "Blocks"));
      String tagName = operations.getClassname().replaceAll(apiNameSuffix + "$", "");
      if (operationCategoryTags) {
        String tagDescription = Stream.ofNullable(openAPI.getTags()).flatMap(List::stream)
                .map(Tag::getName)
                .filter(name -> sanitizeTag(name).equals(tagName))
                .findFirst()
                .orElse(tagName);
        objs.put(CATEGORY_NAME, String.format("%s - %s", operationCategory, tagDescription));
      } else {
        objs.put(CATEGORY_NAME, operationCategory);
      }
      
      for (CodegenOperation operation : operations.getOperation()) {
        Object operationType = operation.vendorExtensions.get("x-briletix-operation-type");
        // Operations without x-briletix-operation-type are skipped entirely, so they also miss the
        // copy of global extensions below; for the rest, putIfAbsent keeps operation-level values
        // over spec-level ones.
        if (operationType == null) {
          continue;
        }
        
        // BLOCKLY, DATASOURCE and ALL set the matching flags; any other value leaves the operation
        // unflagged but still gets the global extensions.
        switch(operationType.toString()) {
          case "BLOCKLY":
            operation.vendorExtensions.put("x-briletix-operation-is-block", true);
            break;
          case "DATASOURCE":
            operation.vendorExtensions.put("x-briletix-operation-is-datasource", true);
            break;
          case "ALL":
            operation.vendorExtensions.put("x-briletix-operation-is-block", true);
            operation.vendorExtensions.put("x-briletix-operation-is-datasource", true);
            break;
            default:
        }
        // Add all swagger's global extensions on each operation
        openAPI.getExtensions().forEach((k, v) -> operation.vendorExtensions.putIfAbsent(k, v));
      }
    }
    return objs;
  }

  /**
   * Routes Block.mustache output to the block package folder, e.g. tag "pet" becomes
   * PetBlocks.java; all other templates keep the default location.
   */
  @Override
  public String apiFilename(String templateName, String tag) {
    if (templateName.equals("Block.mustache")) {
      return blockFileFolder() + File.separator + org.openapitools.codegen.utils.StringUtils.camelize(tag + "_blocks") + ".java";
    }
    return super.apiFilename(templateName, tag);
  }

  /**
   * Any '/' in the combined path is replaced by the platform separator, so the path is uniform on
   * every OS.
   */
  public String blockFileFolder() {
    return (outputFolder + File.separator + sourceFolder + File.separator + blockPackage.replace('.', File.separatorChar)).replace('/', File.separatorChar);
  }

  /**
   * Adds data that spans all APIs for supporting files such as ApiClientBlocks and the data source
   * JSON. The category name is the same in both branches; only the new-client label differs,
   * gaining a "<category> - " prefix when operationCategoryTags is on.
   */
  @Override
  public Map<String, Object> postProcessSupportingFileData(Map<String, Object> objs) {
    
    if (operationCategoryTags) {
      objs.put(CATEGORY_NAME, operationCategory);
      objs.put(NEW_API_CLIENT_NAME, String.format("%s - Nova Conexão", operationCategory));  
    } else {
      objs.put(CATEGORY_NAME, operationCategory);
      objs.put(NEW_API_CLIENT_NAME, "Nova Conexão");
    }
    
    // Models are keyed by class name, sorted and compared without case; when two models share a
    // name, the later one wins.
    List<ModelMap> modelMapList = (List<ModelMap>) objs.get("models");
    objs.put("codegenModels", modelMapList
      .stream()
      .map(ModelMap::getModel)
      .collect(Collectors.toMap(model -> model.classname, model -> model, (e, r) -> r, () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER))));
    ApiInfoMap apiInfo = ((ApiInfoMap)objs.get("apiInfo"));
    // Every operation of every API in one flat list, ordered by API and then by operation.
    objs.put("codegenOperations", apiInfo.getApis()
      .stream()
      .map(OperationsMap::getOperations)
      .flatMap(operations -> operations.getOperation().stream())
      .collect(Collectors.toList()));
    return super.postProcessSupportingFileData(objs);
  }

  @Override
  public CodegenOperation fromOperation(String path, String httpMethod, Operation operation, List<Server> servers) {
    return super.fromOperation(path, httpMethod, operation, servers);
  }

  /**
   * Every template, whatever engine was configured, goes through the dynamic adapter, which picks
   * an engine by file extension.
   */
  @Override
  public TemplatingEngineAdapter getTemplatingEngine() {
    return templatingEngineAdapter;
  }

  /**
   * After the base handling, .json outputs are reparsed with trailing commas allowed and rewritten
   * pretty-printed; other files are left as they are.
   */
  @Override
  public void postProcessFile(File file, String fileType) {
    
    super.postProcessFile(file, fileType);
    
    if ("json".equals(FilenameUtils.getExtension(file.toString()))) {
      // formata o arquivo json
      try {
        Path path = file.toPath();
        JsonNode jsonNode;
        // The tree is read completely and the reader closed before the writer opens, because
        // newBufferedWriter truncates the file.
        try (BufferedReader reader = Files.newBufferedReader(path)) {
          jsonNode = new ObjectMapper().reader().with(JsonReadFeature.ALLOW_TRAILING_COMMA).readTree(reader);
        }
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
          new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(writer, jsonNode);
        }
      } catch (IOException e) {
        // Wrapped as unchecked because the overridden method cannot throw IOException; generation
        // stops on the failure.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Mustache lambda registered as removeTypeArguments: it renders its section, then deletes each
   * run from a '<' to the next '>', e.g. "List<Pet>" becomes "List". The possessive quantifier
   * avoids backtracking.
   */
  private static class RemoveTypeArgumentsLambda implements Mustache.Lambda {
    @Override
    public void execute(Template.Fragment frag, Writer out) throws IOException {
      out.write(frag.execute().replaceAll("<[^>]++>", ""));
    }
  }
}
