<#if flag>on<#else>off</#if> ${name}
