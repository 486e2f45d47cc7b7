{
  "id": "${createUUID(specId)}",
  "name": "${specId?json_string}",
  "category": "${categoryName?json_string}",
  "datasources": [
<#list codegenOperations as operation>
<#if operation.vendorExtensions["x-briletix-operation-is-datasource"]??>
    {
      "id": "${createUUID(specId + operation.operationId)}",
      "name": "${operation.operationId?json_string}",
      "path": "${operation.path?json_string}",
<#assign entity = "">
<#list operation.responses as response>
<#if response.is2xx && entity == "">
<#assign entity = lookupBriletixModel(response)!"">
</#if>
</#list>
<#if entity != "" && codegenModels[entity]??>
      "entity": "${entity?json_string}",
      "fields": [
<#list codegenModels[entity].vars as var>
        {
          "name": "${var.baseName?json_string}",
          "type": "${var.dataType?json_string}",
<#if var.ref??>
          "datasource": "${lookupUUID(var.ref)}",
</#if>
        },
</#list>
      ],
</#if>
    },
</#if>
</#list>
  ],
}
